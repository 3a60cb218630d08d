// Stand-in for the host IDE.
package com.intellij.debugger

import com.intellij.debugger.engine.DebugProcess
import com.intellij.debugger.engine.evaluation.EvaluationContext
import com.intellij.debugger.jdi.StackFrameProxyImpl
import com.intellij.debugger.requests.ClassPrepareRequestor
import com.intellij.psi.PsiFile
import com.sun.jdi.*
import com.sun.jdi.request.ClassPrepareRequest

/**
 * A plain data class compared field by field, whereas IntelliJ's SourcePosition is abstract and is
 * created through factory methods such as createFromLine.
 */
data class SourcePosition(val file: PsiFile, val line: Int)

interface PositionManager {
  fun getSourcePosition(location: Location?): SourcePosition?
  fun getAllClasses(classPosition: SourcePosition): List<ReferenceType>
  fun locationsOfLine(type: ReferenceType, position: SourcePosition): List<Location>
  fun createPrepareRequest(requestor: ClassPrepareRequestor, position: SourcePosition): ClassPrepareRequest?
  fun evaluateCondition(context: EvaluationContext, frame: StackFrameProxyImpl, location: Location, expression: String): Boolean?
}

interface MultiRequestPositionManager : PositionManager {
  fun createPrepareRequests(requestor: ClassPrepareRequestor, position: SourcePosition): List<ClassPrepareRequest>
}

abstract class PositionManagerFactory {
  abstract fun createPositionManager(process: DebugProcess): PositionManager?
}
