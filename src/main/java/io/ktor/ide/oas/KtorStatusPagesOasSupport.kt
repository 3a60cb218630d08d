/*
 * Builds OpenAPI responses for a Ktor route from its respond calls and from thrown exceptions that
 * StatusPages handlers map. findStatusPagesMapping finds the application config around the route
 * and visits it, plus the StatusPagesConfig extension functions it calls. StatusPagesVisitor
 * records, per exception type, the responses of each exception<T> handler's respond calls.
 * routeResponses joins the route's direct responses with those of handlers matching a thrown type
 * or its supertypes, and respondResponses is the shared step that turns each respond call into
 * statuses, a description and content.
 */
package io.ktor.ide.oas

import com.intellij.microservices.oas.OasMediaTypeObject
import com.intellij.microservices.oas.OasResponse
import com.intellij.microservices.oas.OasSchema
import com.intellij.psi.PsiElement
import com.intellij.psi.util.descendantsOfType
import io.ktor.ide.APPLICATION_CLASSES
import io.ktor.ide.KTOR_ALL_RESPOND_METHODS
import io.ktor.ide.KTOR_RESPOND_REDIRECT
import io.ktor.ide.KTOR_STATUS_CODE
import io.ktor.ide.actions.test.TestActionsUtils
import io.ktor.ide.isEqualTo
import io.ktor.ide.utils.resolveToCalledDeclaration
import io.ktor.ide.withSupertypes
import org.jetbrains.kotlin.idea.base.psi.kotlinFqName
import org.jetbrains.kotlin.idea.base.utils.fqname.getFqName
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtElement
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.KtThrowExpression
import org.jetbrains.kotlin.types.KotlinType
import org.jetbrains.uast.UCallExpression
import org.jetbrains.uast.UElement
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.expressions.UInjectionHost
import org.jetbrains.uast.toUElement
import org.jetbrains.uast.visitor.AbstractUastVisitor

/**
 * Name of the StatusPages call that registers an exception handler.
 */
private const val EXCEPTION_METHOD = "exception"

/**
 * Returns empty if the element has no UAST form or no enclosing Ktor application config. Extension
 * functions are visited before the config itself, and since merge appends, their handler responses
 * come first for the same type.
 */
fun findStatusPagesMapping(node: KtElement, knownSchemas: Map<String, OasSchema>): Map<TypeDescriptor, List<PartiallyKnownOasResponse>> {
    val currentModule = node.toUElement() ?: return emptyMap()
    val containingAppModule = TestActionsUtils.findKtorApplicationConfig(currentModule) ?: return emptyMap()
    val allIncludedModules = IncludedModulesSearcher.getIncludedApplicationModules(containingAppModule)
    val visitor = StatusPagesVisitor(knownSchemas)
    allIncludedModules.forEach { it.accept(visitor) }
    containingAppModule.accept(visitor)
    return visitor.mapping
}

fun KotlinType?.isApplication(): Boolean {
    // A null type, or one with no fully qualified name, gives false because null is not in the
    // set.
    return this?.getFqName()?.asString() in APPLICATION_CLASSES
}


/**
* We need to search for StatusPages configuration because of the cases like these:
* application {
*     install(StatusPages) {
*         exception<IllegalStateException, SecondCase> { call, cause ->
*             ...
*         }
*     }
* }
*
* I.e. documentation statement code is not in the same scope/expression as the exception() - so it is cross-expression resolution
*/


fun isStatusPagesConfigExtension(function: KtNamedFunction): Boolean {
    // Matched by receiver text plus any import containing the statuspages package, not by
    // resolving the receiver type.
    return function.receiverTypeReference?.text == "StatusPagesConfig" &&
            function.containingKtFile.importDirectives.any { it.importedFqName?.asString()?.contains("io.ktor.server.plugins.statuspages") ?: false }
}

/**
 * Keys handlers by fully qualified name, so Kotlin and UAST types can be compared as strings.
 */
data class TypeDescriptor(val fqName: String)

class StatusPagesVisitor(private val knownSchemas: Map<String, OasSchema>) : AbstractUastVisitor() {
  val mapping = mutableMapOf<TypeDescriptor, List<PartiallyKnownOasResponse>>()

  override fun visitCallExpression(node: UCallExpression): Boolean {
    // Takes the first type argument, such as IllegalStateException in
    // exception<IllegalStateException, SecondCase>, and resolves it to its fully qualified name.
    val type = (node.sourcePsi as? KtCallExpression)?.typeArguments?.firstOrNull()?.typeElement?.referenceExpression?.reference?.resolve()?.kotlinFqName
    if (node.methodName != EXCEPTION_METHOD || type == null) return false
    // Responses from repeated handlers for the same type are concatenated.
    mapping.merge(TypeDescriptor(type.asString()), respondResponses(node.sourcePsi!!, knownSchemas), List<PartiallyKnownOasResponse>::plus)
    // Returning true skips the handler's children, whose respond calls were already collected.
    return true
  }
}

object IncludedModulesSearcher {
  /**
   * Finds every call in the module whose target is a StatusPagesConfig extension, so handlers
   * registered in helper functions are picked up too.
   */
  fun getIncludedApplicationModules(module: UElement): List<UElement> = module.sourcePsi?.descendantsOfType<KtCallExpression>().orEmpty()
    .mapNotNull { (resolveToCalledDeclaration(it) as? KtNamedFunction)?.takeIf(::isStatusPagesConfigExtension)?.toUElement() }.toList()
}

fun routeResponses(route: KtElement): List<OasResponse> {
  // No known schemas are passed, so content here carries no schema.
  val statusPages = findStatusPagesMapping(route, emptyMap())
  // For each thrown expression, walks its type then its supertypes and takes the first one with
  // handler responses. Each of those responses is evaluated against the thrown expression.
  val thrown = route.descendantsOfType<KtThrowExpression>().mapNotNull { it.thrownExpression.toUElement() as? UExpression }.flatMap { e ->
    e.expressionType?.withSupertypes().orEmpty().firstNotNullOfOrNull { statusPages[TypeDescriptor(it.canonicalText)] }.orEmpty().flatMap { it.evaluateInContext(e) }
  }
  // Direct responses are evaluated with no context and are listed before the thrown-exception
  // ones.
  return respondResponses(route, emptyMap()).flatMap { it.evaluateInContext(null) } + thrown
}

/**
 * Respond calls are found by callee text; each match is cast to a UAST call.
 */
private fun respondResponses(element: PsiElement, knownSchemas: Map<String, OasSchema>): List<PartiallyKnownOasResponse> =
  element.descendantsOfType<KtCallExpression>().filter { it.calleeExpression?.text in KTOR_ALL_RESPOND_METHODS }.flatMap { psi ->
    val call = psi.toUElement() as UCallExpression
    val redirect = call.methodName == KTOR_RESPOND_REDIRECT
    val visitor = KtorOasStatusCodeVisitor()
    // respondRedirect yields MovedPermanently when its Boolean flag is true and Found otherwise.
    // Other respond calls use their status argument, falling back to OK when there is none.
    val statuses = if (redirect) listOf(ktorStatusCodes[if (visitor.getPermanentRedirectCallParameter(call)) "MovedPermanently" else "Found"])
    else visitor.getStatusCodesCallParameter(call).ifEmpty { listOf(ktorStatusCodes["OK"]) }
    // The body is the first argument not typed HttpStatusCode, and redirects have no body.
    val value = call.valueArguments.firstOrNull { !redirect && !it.expressionType.isEqualTo(KTOR_STATUS_CODE) }
    val examples = value.getExample()
    // String hosts are typed text/plain and anything else application/json. The schema is looked
    // up by the body type's canonical text.
    val content = value?.let { mapOf((if (it is UInjectionHost) "text/plain" else "application/json") to OasMediaTypeObject(knownSchemas[it.expressionType?.canonicalText], examples)) }
    // A comment on the respond call takes precedence over the example's description. If neither
    // exists, the status's own description is used in the next step.
    val description = psi.getElementComment() ?: examples.values.firstOrNull()?.description
    // One response per status; an unknown code produces a response with a null status.
    statuses.map { PartiallyKnownOasResponse(it?.status, description ?: it?.description, content.orEmpty(), emptyList()) }
  }.toList()
