// Stand-in for the host IDE.
package com.intellij.debugger.engine.evaluation

import com.intellij.debugger.engine.SuspendContextImpl
import com.intellij.debugger.jdi.StackFrameProxyImpl

interface EvaluationContext

class EvaluationContextImpl(val suspendContext: SuspendContextImpl, val frameProxy: StackFrameProxyImpl?) : EvaluationContext
