/*
 * Wraps Kotlin's debugger position manager and rewrites the stack frames it creates. Positioning,
 * class-prepare and condition calls are delegated to the wrapped manager. For each Kotlin frame
 * whose file belongs to a module with the Ktor library, the call expression enclosing the current
 * line is found, and the frame may be replaced by a KtorXStackFrame labelled with a plugin name
 * and a handler or phase. The first attempt checks the enclosing handler call's receiver type
 * against KNOWN_HANDLER_FQNAMES and reads the plugin name from the frame's `this` object. The
 * fallback recognises an `install` override that calls `intercept(phase)`.
 */
package io.ktor.ide.kotlin.debug.stacktrace

import com.intellij.debugger.MultiRequestPositionManager
import com.intellij.debugger.SourcePosition
import com.intellij.debugger.engine.DebugProcessImpl
import com.intellij.debugger.engine.PositionManagerWithMultipleStackFrames
import com.intellij.debugger.engine.SuspendManagerUtil
import com.intellij.debugger.engine.evaluation.EvaluationContext
import com.intellij.debugger.engine.evaluation.EvaluationContextImpl
import com.intellij.debugger.jdi.StackFrameProxyImpl
import com.intellij.debugger.requests.ClassPrepareRequestor
import com.intellij.debugger.ui.impl.watch.StackFrameDescriptorImpl
import com.intellij.openapi.project.DumbService
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.xdebugger.frame.XStackFrame
import com.sun.jdi.Location
import com.sun.jdi.ReferenceType

import io.ktor.ide.hasKtorLibrary
import io.ktor.ide.utils.fqNameForType
import io.ktor.ide.utils.receiverType

import java.util.Locale

import org.jetbrains.kotlin.analysis.api.analyze
import org.jetbrains.kotlin.analysis.api.lifetime.KtAllowAnalysisOnEdt
import org.jetbrains.kotlin.analysis.api.lifetime.allowAnalysisOnEdt
import org.jetbrains.kotlin.idea.base.psi.getLineStartOffset
import org.jetbrains.kotlin.idea.base.psi.kotlinFqName
import org.jetbrains.kotlin.idea.base.util.module
import org.jetbrains.kotlin.idea.debugger.KotlinPositionManager
import org.jetbrains.kotlin.idea.debugger.core.stackFrame.KotlinStackFrame
import org.jetbrains.kotlin.idea.debugger.coroutine.util.findPosition
import org.jetbrains.kotlin.idea.references.mainReference
import org.jetbrains.kotlin.lexer.KtTokens
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtFunction
import org.jetbrains.kotlin.psi.KtReferenceExpression
import org.jetbrains.kotlin.psi.psiUtil.containingClass
import org.jetbrains.kotlin.psi.psiUtil.containingClassOrObject

/**
 * Keeps no state besides the wrapped manager, so every frame is handled independently.
 */
class KtorPositionManager(private val kotlinPositionManager: KotlinPositionManager) :
    PositionManagerWithMultipleStackFrames, MultiRequestPositionManager {

    override fun getSourcePosition(location: Location?) =
        kotlinPositionManager.getSourcePosition(location)

    override fun getAllClasses(classPosition: SourcePosition) =
        kotlinPositionManager.getAllClasses(classPosition)

    override fun locationsOfLine(type: ReferenceType, position: SourcePosition) =
        kotlinPositionManager.locationsOfLine(type, position)

    /**
     * Returns only the first of the delegate's requests, or null when it creates none.
     */
    override fun createPrepareRequest(requestor: ClassPrepareRequestor, position: SourcePosition) =
        createPrepareRequests(requestor, position).firstOrNull()

    override fun createPrepareRequests(requestor: ClassPrepareRequestor, position: SourcePosition) =
        kotlinPositionManager.createPrepareRequests(requestor, position)

    override fun evaluateCondition(
        context: EvaluationContext,
        frame: StackFrameProxyImpl,
        location: Location,
        expression: String
    ) = kotlinPositionManager.evaluateCondition(context, frame, location, expression)

    /**
     * Frames that are not KotlinStackFrame or have no source file are kept. An empty result
     * becomes null rather than an empty list.
     */
    override fun createStackFrames(descriptor: StackFrameDescriptorImpl) =
        kotlinPositionManager.createStackFrames(descriptor).mapNotNull { stackFrame ->
            // Keeps the original frame unless it is replaced by a Ktor frame or dropped below
            var result: XStackFrame? = stackFrame
            // Frames of any other type give null here and fall through to the else branch
            // unchanged.
            val kotlinStackFrame = stackFrame as? KotlinStackFrame
            val sourcePosition = kotlinStackFrame?.descriptor?.sourcePosition
            val ktFile = sourcePosition?.file
            val project = ktFile?.project

            if (sourcePosition != null && ktFile != null && project != null) {
                // Runs only once indexing has finished, so reference resolution and analysis below
                // can work; the lambda sets the captured `result`.
                DumbService.getInstance(project).runReadActionInSmartMode {
                    val module = ktFile.module
                    // Null when the line has no start offset, which leaves no element to inspect.
                    val offset = sourcePosition.file.getLineStartOffset(sourcePosition.line)
                    val psiElementAtCurrentPosition = offset?.let { sourcePosition.file.findElementAt(it) }

                    if (module.hasKtorLibrary()) {
                        val debugProcess = descriptor.debugProcess as DebugProcessImpl

                        // Falls back to -1 when the JDI location is missing or maps to no source
                        // position.
                        val line = descriptor.location
                            ?.findPosition(debugProcess)
                            ?.line
                            ?: -1

                        // A null result makes mapNotNull drop this frame from the list.
                        if (line < 0) {
                            result = null
                        } else {
                            // These early returns leave `result` as the original frame.
                            kotlinStackFrame ?: return@runReadActionInSmartMode
                            psiElementAtCurrentPosition ?: return@runReadActionInSmartMode

                            // Strict lookup skips the element itself and finds the nearest call
                            // enclosing the start of the current line.
                            val ktCallExpression = PsiTreeUtil.getParentOfType(
                                psiElementAtCurrentPosition,
                                KtCallExpression::class.java,
                                true
                            ) ?: return@runReadActionInSmartMode
                            val frame = descriptor.frameProxy

                            // The receiver-type check is tried first; the `install`/`intercept`
                            // check runs only when it gives null, and if both fail the original
                            // frame stays.
                            result = computeKtorFrame(
                                ktCallExpression,
                                kotlinStackFrame,
                                debugProcess,
                                frame
                            )
                                ?: computeKtorFrameForOldPlugin(ktCallExpression, kotlinStackFrame)
                                ?: return@runReadActionInSmartMode
                        }
                    }
                }
                // Read after the smart-mode action has run, so it holds the replaced, dropped or
                // original frame.
                result
            } else {
                stackFrame
            }
        }.takeIf { it.isNotEmpty() }

    private fun computeKtorFrame(
        ktCallExpression: KtCallExpression,
        kotlinStackFrame: KotlinStackFrame,
        debugProcess: DebugProcessImpl,
        frameProxy: StackFrameProxyImpl
    ): XStackFrame? {
        // Null when no suspended context is available, in which case no Ktor frame is built.
        val suspendContext = SuspendManagerUtil.getContextForEvaluation(debugProcess.suspendManager)
            ?: return null
        val evaluationContext = EvaluationContextImpl(suspendContext, frameProxy)
        // Null when the frame has no `this` object, so frames without a receiving instance are not
        // rewritten.
        val thisInstance = frameProxy.thisObject() ?: return null

        val handlerName = computeHandlerName(ktCallExpression)
            ?: return null
        val pluginName = PluginNameExtractor.extractPluginName(thisInstance, evaluationContext)
            ?: return null

        return KtorXStackFrame(
            ktCallExpression.containingKtFile,
            kotlinStackFrame,
            pluginName,
            handlerName
        )
    }

    @OptIn(KtAllowAnalysisOnEdt::class)
    private fun computeHandlerName(ktCallExpression: KtCallExpression): String? {
        // The outer call whose body contains the current call, such as a handler taking a lambda.
        val interceptCall = PsiTreeUtil.getParentOfType(
            ktCallExpression,
            KtCallExpression::class.java,
            true
        ) ?: return null
        val handlerMethodRef = interceptCall.reference ?: return null
        // Prefers the name of the resolved function and falls back to the callee's source text
        // when resolution fails.
        val handlerMethodName = handlerMethodRef.resolve()?.let { (it as? KtFunction)?.name }
            ?: interceptCall.children.firstOrNull { it is KtReferenceExpression }?.text
            ?: return null

        // Fully qualified name of the receiver type of the enclosing handler call
        val classFqName = allowAnalysisOnEdt {
            analyze(interceptCall) {
                receiverType(interceptCall)?.let { fqNameForType(it) }?.asString()
            }
        } ?: return null
        // Only receivers of a known handler type produce a name; any other call gives null.
        if (classFqName !in KNOWN_HANDLER_FQNAMES) {
            return null
        }

        // For `a.b.Handler` and method `onCall`, className becomes `handler` and the result
        // `handler.onCall`; an `invoke` call yields just `handler`.
        val className = classFqName.split(".").last().replaceFirstChar { it.lowercase(Locale.getDefault()) }
        return if (handlerMethodName == "invoke") className else "$className.$handlerMethodName"
    }

    // Handles plugins declared through an `install` override that calls `intercept(phase)`
    private fun computeKtorFrameForOldPlugin(ktCallExpression: KtCallExpression, kotlinStackFrame: KotlinStackFrame): XStackFrame? {
        val interceptCall = PsiTreeUtil.getParentOfType(
            ktCallExpression,
            KtCallExpression::class.java,
            true
        ) ?: return null
        // The callee text of the enclosing call, null if it has no reference child.
        val methodName = interceptCall.children.firstOrNull { it is KtReferenceExpression }?.text
        if (methodName != "intercept") return null

        val installMethod = PsiTreeUtil.getParentOfType(
            interceptCall,
            KtFunction::class.java,
            true
        ) ?: return null
        // The enclosing function must be an `install` override taking exactly two value
        // parameters.
        if (installMethod.name != "install") return null
        if (!installMethod.hasModifier(KtTokens.OVERRIDE_KEYWORD)) return null
        val arity = installMethod.valueParameters.size
        if (arity != 2) return null

        val superClass = installMethod.containingClassOrObject ?: return null
        // Each supertype is resolved to its fully qualified name; the declaring class or object
        // must extend one of the two plugin interfaces named below.
        if (superClass.superTypeListEntries.none {
                val fqName = it.typeAsUserType
                    ?.referenceExpression
                    ?.mainReference
                    ?.resolve()
                    ?.kotlinFqName
                    ?.asString()
                fqName == "io.ktor.application.ApplicationFeature" ||
                    fqName == "io.ktor.server.application.ApplicationPlugin"
            }
        ) {
            return null
        }

        // The plugin name is taken from the class enclosing the declaration that overrides
        // `install`, so it is null for a top-level declaration.
        val pluginName = superClass.containingClass()?.name ?: return null
        // The phase is the source text of the first argument, so a call like
        // `intercept(SomePhase)` labels the frame `SomePhase`.
        val phase = interceptCall.valueArguments.firstOrNull()?.text ?: return null

        return KtorXStackFrame(
            ktCallExpression.containingKtFile,
            kotlinStackFrame,
            pluginName,
            phase
        )
    }
}
