// Stand-in for the host IDE.
package com.intellij.debugger.ui.impl.watch

import com.intellij.debugger.SourcePosition
import com.intellij.debugger.engine.DebugProcess
import com.intellij.debugger.jdi.StackFrameProxyImpl

/**
 * Takes the debug process and source position as arguments, whereas IntelliJ's descriptor is built
 * from a frame proxy and a methods tracker and works these out itself.
 */
class StackFrameDescriptorImpl(val frameProxy: StackFrameProxyImpl, val debugProcess: DebugProcess, val sourcePosition: SourcePosition?) {
  val location get() = frameProxy.location
}
