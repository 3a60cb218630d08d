// Stand-in for the host IDE.
package org.jetbrains.kotlin.idea.debugger

import com.intellij.debugger.*
import com.intellij.debugger.engine.*
import com.intellij.debugger.engine.evaluation.EvaluationContext
import com.intellij.debugger.jdi.StackFrameProxyImpl
import com.intellij.debugger.requests.ClassPrepareRequestor
import com.intellij.debugger.ui.impl.watch.StackFrameDescriptorImpl
import com.intellij.xdebugger.frame.XStackFrame
import com.sun.jdi.*
import com.sun.jdi.request.ClassPrepareRequest
import org.jetbrains.kotlin.idea.debugger.core.stackFrame.KotlinStackFrame
import org.jetbrains.kotlin.idea.debugger.coroutine.util.findPosition

class KotlinPositionManager(private val debugProcess: DebugProcessImpl) : PositionManagerWithMultipleStackFrames, MultiRequestPositionManager {
  override fun getSourcePosition(location: Location?): SourcePosition? = location?.findPosition(debugProcess)
  /**
   * These methods return no classes, locations or prepare requests, so line breakpoints never bind
   * here. The Kotlin position manager maps source lines to JVM classes.
   */
  override fun getAllClasses(classPosition: SourcePosition): List<ReferenceType> = emptyList()
  override fun locationsOfLine(type: ReferenceType, position: SourcePosition): List<Location> = emptyList()
  override fun createPrepareRequest(requestor: ClassPrepareRequestor, position: SourcePosition): ClassPrepareRequest? = null
  override fun createPrepareRequests(requestor: ClassPrepareRequestor, position: SourcePosition): List<ClassPrepareRequest> = emptyList()
  override fun evaluateCondition(context: EvaluationContext, frame: StackFrameProxyImpl, location: Location, expression: String): Boolean? = null
  override fun createStackFrames(descriptor: StackFrameDescriptorImpl): List<XStackFrame> = listOf(KotlinStackFrame(descriptor))
}
