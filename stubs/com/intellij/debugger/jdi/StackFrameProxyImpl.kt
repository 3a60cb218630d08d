// Stand-in for the host IDE, not the host itself.
package com.intellij.debugger.jdi

import com.sun.jdi.Location
import com.sun.jdi.ObjectReference

/** A frame of the suspended program: where it stands and its `this` object. */
class StackFrameProxyImpl(val location: Location?, private val thisObject: ObjectReference?) {
  fun thisObject(): ObjectReference? = thisObject
}
