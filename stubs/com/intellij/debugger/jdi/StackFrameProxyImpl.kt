// Stand-in for the host IDE, not the host itself.
package com.intellij.debugger.jdi

import com.sun.jdi.*

class StackFrameProxyImpl(val location: Location?, private val thisObject: ObjectReference?) {
  fun thisObject(): ObjectReference? = thisObject
}
