// Stand-in for the host IDE.
package com.intellij.debugger.engine

import com.intellij.debugger.PositionManager
import com.intellij.debugger.ui.impl.watch.StackFrameDescriptorImpl
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.frame.XStackFrame

interface DebugProcess {
  val project: Project
}

class DebugProcessImpl(override val project: Project) : DebugProcess {
  val suspendManager = SuspendManager(this)
}

class SuspendContextImpl(val debugProcess: DebugProcessImpl)

class SuspendManager(val debugProcess: DebugProcessImpl) {
  val pausedContext = SuspendContextImpl(debugProcess)
}

object SuspendManagerUtil {
  /**
   * Always returns the single pausedContext and never null, whereas IntelliJ's version picks a
   * context from the suspend manager's current state and can return null.
   */
  fun getContextForEvaluation(suspendManager: SuspendManager): SuspendContextImpl? = suspendManager.pausedContext
}

interface PositionManagerWithMultipleStackFrames : PositionManager {
  fun createStackFrames(descriptor: StackFrameDescriptorImpl): List<XStackFrame>?
}
