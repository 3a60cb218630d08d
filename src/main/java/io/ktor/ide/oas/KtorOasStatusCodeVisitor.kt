/*
 * Collects the HTTP status codes that the status argument of a Ktor respond call can produce.
 * getStatusCodesCallParameter runs this visitor over the HttpStatusCode-typed argument.
 * visitExpression records codes from references such as HttpStatusCode.OK and follows other
 * references to their declarations, while visitCallExpression descends into bodies of functions
 * that return HttpStatusCode. Found codes gather in shared mutable state that is reset after each
 * read, and a recursion guard stops cycles between references and declarations.
 */
package io.ktor.ide.oas

import com.intellij.openapi.util.RecursionGuard
import com.intellij.openapi.util.RecursionManager
import com.intellij.psi.PsiTypes
import io.ktor.ide.getArgumentOfType
import io.ktor.ide.isEqualTo
import org.jetbrains.uast.UCallExpression
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.UMethod
import org.jetbrains.uast.UQualifiedReferenceExpression
import org.jetbrains.uast.UReferenceExpression
import org.jetbrains.uast.resolveToUElement
import org.jetbrains.uast.startsWithQualified
import org.jetbrains.uast.visitor.AbstractUastVisitor

class KtorOasStatusCodeVisitor : AbstractUastVisitor() {
    /**
     * Filled during traversal and cleared after each read, so reads on one instance must not
     * interleave.
     */
    private var statusCodes: MutableList<HttpStatusCode> = mutableListOf()

    /**
     * We need to track recursion for both UCallExpression and UReferenceExpression since we support a case when:
     * val dataClass = KtorApiDataClass("test")
     * call.respond(HttpStatusCode.OK, dataClass)
     */


    private val recursiveGuard: RecursionGuard<Any> = RecursionManager.createGuard(javaClass.name)

    /**
     * Returns an empty list when there is no HttpStatusCode argument. When there is one but no
     * known code was found, it returns a single null, so callers can tell "no status given" from
     * "unknown status".
     */
    internal fun getStatusCodesCallParameter(node: UCallExpression): List<HttpStatusCode?> {
        val statusCodesParameter = getArgumentOfType(node, "io.ktor.http.HttpStatusCode")
        if (statusCodesParameter != null) {
            statusCodesParameter.accept(this)
            val result = statusCodes.ifEmpty { listOf<HttpStatusCode?>(null) }
            statusCodes = mutableListOf()
            return result
        }
        return emptyList()
    }

    internal fun getPermanentRedirectCallParameter(node: UCallExpression): Boolean {
        // The first Boolean-typed argument is the permanent flag, and a value that does not
        // evaluate to a Boolean counts as false.
        val permanentParameter = node.valueArguments.firstOrNull { it.expressionType == PsiTypes.booleanType() }?.evaluate()
        return permanentParameter as? Boolean ?: false
    }

    override fun visitExpression(node: UExpression): Boolean {
        // When the guard sees this node already in progress it returns null, and the fallback of
        // true stops descent.
        return recursiveGuard.doPreventingRecursion(node, true) {
            if (node is UQualifiedReferenceExpression && node.expressionType.isEqualTo("io.ktor.http.HttpStatusCode")) {
                val resolvedName = node.resolvedName
                // drops the "get" prefix of the resolved getter name
                val statusCodeString = if (resolvedName != null && node.receiver.startsWithQualified("HttpStatusCode")
                ) {
                    // For HttpStatusCode.NotFound the resolved name is the getter getNotFound, so
                    // dropping three characters gives NotFound, the key looked up in
                    // ktorStatusCodes.
                    resolvedName.substring(3)
                }
                else null
                // An unrecognised name adds nothing but still stops descent.
                statusCodes.add(ktorStatusCodes[statusCodeString] ?: return@doPreventingRecursion true)
                true
            }
            else {
                if (node is UReferenceExpression) {
                    val resolvedMethodCall = node.resolveToUElement()
                    resolvedMethodCall?.accept(this)
                }
                // Returning false lets the visitor go on into child nodes.
                false
            }
        } ?: true
    }

    override fun visitCallExpression(node: UCallExpression): Boolean {
        return recursiveGuard.doPreventingRecursion(node, true) {
            // Only calls typed HttpStatusCode are followed; for a helper such as fun status() =
            // HttpStatusCode.Created, the body is visited and its codes are added. Returning true
            // skips the call's own arguments.
            if (node.expressionType.isEqualTo("io.ktor.http.HttpStatusCode")) {
                val resolvedMethodCall = node.resolveToUElement()

                if (resolvedMethodCall is UMethod) {
                    resolvedMethodCall.uastBody?.accept(this)
                }
                true
            }
            else {
                false
            }
        } ?: true
    }
}
