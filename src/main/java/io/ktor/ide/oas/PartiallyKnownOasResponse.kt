/*
 * Turns a response whose status code may be unknown into concrete OpenAPI responses. If the code
 * is already set, evaluateInContext returns it as is. Otherwise a private UAST visitor walks the
 * thrown exception expression, following calls, constructors, superclass calls, returns and name
 * references until it reaches qualified HttpStatusCode references, and one response is built per
 * code found. Each search uses a fresh visitor because the visitor collects its findings in a
 * mutable list.
 */
package io.ktor.ide.oas

import com.intellij.microservices.oas.OasHeader
import com.intellij.microservices.oas.OasMediaTypeObject
import com.intellij.microservices.oas.OasResponse
import com.intellij.openapi.util.RecursionGuard
import com.intellij.openapi.util.RecursionManager
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.descendantsOfType

import io.ktor.ide.isEqualTo
import io.ktor.ide.utils.resolveToCalledDeclaration

import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtFunction
import org.jetbrains.kotlin.psi.KtPrimaryConstructor
import org.jetbrains.kotlin.psi.KtReturnExpression
import org.jetbrains.kotlin.psi.KtSuperTypeCallEntry
import org.jetbrains.uast.UCallExpression
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.UQualifiedReferenceExpression
import org.jetbrains.uast.USimpleNameReferenceExpression
import org.jetbrains.uast.UastUtils
import org.jetbrains.uast.toUElement
import org.jetbrains.uast.visitor.AbstractUastVisitor

/**
 * Represents partially known response,
 * which status code may be only approximately known
 */
class PartiallyKnownOasResponse(
    var code: String? = null,
    var description: String? = null,
    val content: Map<String, OasMediaTypeObject>,
    val headers: List<OasHeader>
) {
    constructor(response: OasResponse) : this(
        code = response.code,
        description = response.description,
        content = response.content,
        headers = response.headers
    )

    /**
     * A known code wins and yields exactly one response. The exception expression is only
     * inspected when the code is null, and a null expression then gives an empty list.
     */
    fun evaluateInContext(exceptionExpr: UExpression?): List<OasResponse> {
        return code
            ?.let { code -> listOf(OasResponse(code, description, content, headers)) }
            ?: run {
                val statusCodes = exceptionExpr?.let(::findStatusCodes) ?: return emptyList()
                // An explicit description overrides each found status's own description, while
                // content and headers are shared by every produced response. For example, two
                // codes found with a null description give two responses, each carrying its
                // status's description.
                return statusCodes.map { statusCode ->
                    OasResponse(
                        code = statusCode.status,
                        description = description ?: statusCode.description,
                        content = content,
                        headers = headers
                    )
                }
            }
    }

    /**
     * The visitor is new on each call, so its list starts empty; the list is read only after the
     * whole expression has been visited.
     */
    private fun findStatusCodes(exceptionExpr: UExpression): List<HttpStatusCode> {
        return StatusCodeSearcher().run {
            exceptionExpr.accept(this)
            statusCodes
        }
    }

    companion object {
        private class StatusCodeSearcher : AbstractUastVisitor() {
            /**
             * The guard is keyed by the visitor class name. Re-entering a node that is already
             * being visited makes doPreventingRecursion return null, and each override maps that
             * to true, so the walk stops there instead of looping through declarations that refer
             * to each other.
             */
            private val recursionGuard: RecursionGuard<Any> = RecursionManager.createGuard(javaClass.name)

            var statusCodes = mutableListOf<HttpStatusCode>()

            /**
             * Follows superclass constructor calls such as ": SomeException(...)", visiting both
             * the call and the declaration it resolves to, so codes passed to or defined in a
             * parent type are found.
             */
            private fun handleClass(ktClass: KtClassOrObject) {
                ktClass
                    .descendantsOfType<KtSuperTypeCallEntry>()
                    .forEach { callEntry ->
                        callEntry.toUElement()?.accept(this)
                        resolveToCalledDeclaration(callEntry)?.toUElement()?.accept(this)
                    }
            }

            /**
             * Only explicit return expressions are followed, so an expression body, which contains
             * none, yields nothing here.
             */
            private fun handleFunction(ktFunction: KtFunction) {
                ktFunction
                    .descendantsOfType<KtReturnExpression>()
                    .forEach { returnExpression -> returnExpression.toUElement()?.accept(this) }
            }

            override fun visitQualifiedReferenceExpression(node: UQualifiedReferenceExpression): Boolean {
                return recursionGuard.doPreventingRecursion(node, true) {
                    // Matches only references of the Ktor HttpStatusCode type whose receiver
                    // starts with HttpStatusCode, e.g. HttpStatusCode.NotFound.
                    if (node.expressionType.isEqualTo("io.ktor.http.HttpStatusCode") &&
                        UastUtils.startsWithQualified(node.receiver, "HttpStatusCode")
                    ) {
                        // resolved name is the getter name, so the "get" prefix is dropped
                        node.resolvedName
                            ?.let { name -> ktorStatusCodes[name.substring(3)] }
                            ?.let(statusCodes::add)

                        // Returning true stops descent into a matched reference; with false, its
                        // children are still visited and may match.
                        return@doPreventingRecursion true
                    }
                    return@doPreventingRecursion false
                } ?: true
            }

            override fun visitCallExpression(node: UCallExpression): Boolean {
                return recursionGuard.doPreventingRecursion(node, true) {
                    // The callee is resolved only for Kotlin call PSI; any other call leaves it
                    // null, so only the default traversal below runs.
                    val ktCallee = (node.sourcePsi as? KtCallExpression)?.let { resolveToCalledDeclaration(it) }
                    when (ktCallee) {
                        is KtClassOrObject -> handleClass(ktCallee)
                        is KtPrimaryConstructor -> {
                            // A primary constructor call is handled like a call to its enclosing
                            // class; strict=true skips the constructor itself.
                            PsiTreeUtil
                                .getParentOfType(ktCallee, KtClassOrObject::class.java, true)
                                ?.let(::handleClass)
                        }
                        is KtFunction -> handleFunction(ktCallee)
                    }
                    return@doPreventingRecursion super.visitCallExpression(node)
                } ?: true
            }

            override fun visitSimpleNameReferenceExpression(node: USimpleNameReferenceExpression): Boolean {
                return recursionGuard.doPreventingRecursion(node, true) {
                    // Jumps from a name to its resolved declaration, such as a property or
                    // variable, and searches that; true skips the reference's own children.
                    node.resolve()?.toUElement()?.accept(this)
                    true
                } ?: true
            }
        }
    }
}
