// Stand-in for the host IDE.
package org.jetbrains.kotlin.idea.debugger.core.stackFrame

import com.intellij.debugger.ui.impl.watch.StackFrameDescriptorImpl
import com.intellij.xdebugger.frame.XStackFrame

open class KotlinStackFrame(val descriptor: StackFrameDescriptorImpl) : XStackFrame() {
  override val presentation: String
    get() = descriptor.sourcePosition?.let { "${it.file.name}:${it.line + 1}" } ?: descriptor.location.toString()
}
