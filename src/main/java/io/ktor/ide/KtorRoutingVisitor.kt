package io.ktor.ide

import com.intellij.microservices.oas.OasTag
import com.intellij.openapi.util.RecursionManager
import com.intellij.psi.PsiType
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.uast.UCallExpression
import org.jetbrains.uast.UCallableReferenceExpression
import org.jetbrains.uast.UElement
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.ULambdaExpression
import org.jetbrains.uast.UMethod
import org.jetbrains.uast.UParameter
import org.jetbrains.uast.USimpleNameReferenceExpression
import org.jetbrains.uast.resolveToUElement
import org.jetbrains.uast.toUElement
import org.jetbrains.uast.visitor.AbstractUastVisitor
import org.jetbrains.uast.withContainingElements
import org.jetbrains.uast.kotlin.KotlinReceiverUParameter
import org.jetbrains.uast.kotlin.KotlinUFunctionCallExpression

/**
 * Walks the Ktor routing DSL through UAST and records one KtorUrlMapping per final routing call;
 * tags are read from comments only when collectTags is true.
 */
internal class KtorRoutingVisitor(
  private val collectTags: Boolean = false,
) : AbstractUastVisitor() {
  private val urlMappings = mutableListOf<KtorUrlMapping>()
  private var routingCall: KtCallExpression? = null
  /**
   * Keyed on call nodes, so a call already on the visiting stack is not entered again while
   * following routes into other methods.
   */
  private val recursionGuard = RecursionManager.createGuard<Any>(this::class.java.name)
  /**
   * Stack of path segments from the enclosing routing calls: visitCallExpression pushes them and
   * afterVisitCallExpression pops the same number for the same node.
   */
  private val currentPathSegments = mutableListOf<UExpression>()

  /**
   * Bodies of `Route` extension lambdas and function references passed as arguments,
   * keyed by the [UParameter] that receives them while the called method is visited.
   */
  private val passedRouteFunctionBodiesByParameter = hashMapOf<UParameter, UExpression>()

  val sortedMappings: List<KtorUrlMapping> get() = urlMappings.uniqueAndSorted()

  private fun getReceiverType(lambda: ULambdaExpression): PsiType? {
    // Lambda parameter includes receiver if exists
    if (lambda.parameters.size - 1 != lambda.valueParameters.size) return null
    return lambda.parameters.first().type
  }

  /**
   * For a Kotlin extension function the receiver is the first UAST parameter; a null result means
   * the method is not an extension.
   */
  private fun getReceiverType(method: UMethod): PsiType? =
    (method.uastParameters.firstOrNull() as? KotlinReceiverUParameter)?.type

  /**
   * Returns the body of the call's last argument when it is a lambda, a function reference
   * or a passed parameter whose receiver is a `Route`.
   */
  private fun getLastArgumentsBodyIfRouteExtensionLambda(call: UCallExpression): UExpression? {
    return when (val lastRouteLambdaCandidate = call.valueArguments.lastOrNull()) {
      is ULambdaExpression -> lastRouteLambdaCandidate.takeIf { getReceiverType(it)?.inheritsRoute() == true }?.body
      is UCallableReferenceExpression -> (lastRouteLambdaCandidate.resolve()?.toUElement(UMethod::class.java))?.takeIf { getReceiverType(it)?.inheritsRoute() == true }?.uastBody
      is USimpleNameReferenceExpression -> lastRouteLambdaCandidate.resolveToUElement()?.let { passedRouteFunctionBodiesByParameter[it] }
      else -> null
    }
  }

  // Resolve the passed parameter
  private fun extractPassedLambdaParameter(call: UCallExpression): UElement? {
    if (call !is KotlinUFunctionCallExpression) return null
    val ktExpression = call.sourcePsi.calleeExpression ?: return null
    // Only parameters currently bound in passedRouteFunctionBodiesByParameter count, so calls to
    // any other local function are ignored here.
    return call.baseResolveProviderService.resolveToDeclaration(ktExpression).toUElement()?.takeIf { it in passedRouteFunctionBodiesByParameter }
  }

  private fun processLastArgumentsBodyIfRouteExtensionLambda(call: UCallExpression): Boolean {
    val methodBody = getLastArgumentsBodyIfRouteExtensionLambda(call) ?: return false

    // check extension of something inheriting from route
    if (!call.receiverType.inheritsRoute()) return false
    val resolvedMethod = call.resolve() ?: return false
    // The called method's last parameter receives the lambda, and it is the key the body is bound
    // under while that method is visited.
    val relativeRouteParameter =
      resolvedMethod.parameters.last().toUElement(UParameter::class.java) ?: return false

    if (relativeRouteParameter !in passedRouteFunctionBodiesByParameter) {
      // visit the called method unless it is already being visited with this parameter
      passedRouteFunctionBodiesByParameter[relativeRouteParameter] = methodBody
      resolvedMethod.toUElement()!!.accept(this)
      passedRouteFunctionBodiesByParameter.remove(relativeRouteParameter)
    }
    return true
  }

  private fun processLambdaParameter(call: UCallExpression): Boolean {
    val parameter = extractPassedLambdaParameter(call) ?: return false
    // The key is present because extractPassedLambdaParameter returns only parameters found in the
    // map.
    val relativeRouteLambdaBody = passedRouteFunctionBodiesByParameter[parameter]!!
    relativeRouteLambdaBody.accept(this)
    return true
  }

  override fun visitCallExpression(node: UCallExpression): Boolean {
    // Returning true stops UAST from visiting the call's children; a call blocked by the guard
    // also yields true, so it is not walked a second time.
    return recursionGuard.doPreventingRecursion(node, true) {
      when {
        // Returning false lets the visitor descend into the block, so routes nested in
        // authenticate or rateLimit are collected without adding path segments.
        node.methodName == "authenticate" && node.receiverType.inheritsRoute() -> {
          return@doPreventingRecursion false
        }

        node.methodName == "rateLimit" && node.receiverType.inheritsRoute() -> {
          return@doPreventingRecursion false
        }

        node.methodName == "routing" && node.receiverType.isApplication() -> {
          routingCall = node.sourcePsi as? KtCallExpression
          // continue visiting routing DSL builder chain
          return@doPreventingRecursion false
        }

        node.methodName in INTERMEDIATE_ROUTING_METHODS && node.receiverType.inheritsRoute() -> {
          val pathSegments = KtorUrlPathSpecification.getPathSegments(node)
          // continue visiting routing DSL builder chain, but collect path segments on the way
          currentPathSegments += pathSegments
          return@doPreventingRecursion false
        }

        node.methodName in FINAL_ROUTING_METHODS && node.receiverType.inheritsRoute() -> {
          val pathSegments = KtorUrlPathSpecification.getPathSegments(node)
          currentPathSegments += pathSegments
          // url is the live segment stack, not a copy; it is read here before
          // afterVisitCallExpression pops this call's segments.
          val url = currentPathSegments
          val newMapping = KtorUrlMapping(
            parsePath(url),
            RequestMethod.of(node.methodName), routingCall,
            collectTags(url),
            node.sourcePsi
          )
          urlMappings += newMapping
          return@doPreventingRecursion false
        }

        // process call arguments like
        // fun foo(route: Route.() -> Unit): Unit = Route.route(route)
        processLastArgumentsBodyIfRouteExtensionLambda(node) -> {
          return@doPreventingRecursion true
        }

        // Process parameters like
        // fun f(route: Route.() -> Unit) = UrlMapping.Root.route {
        //   route()
        // }
        processLambdaParameter(node) -> {
          return@doPreventingRecursion true
        }

        node.receiverType.inheritsRoute() -> {
          // Any other call on a Route is treated as a nested route definition; its method is
          // visited, and true keeps the call's own arguments from being visited.
          val method = node.resolve() ?: return@doPreventingRecursion false

          // Otherwise assume it's a nested route definition starter
          return@doPreventingRecursion method.toUElement()?.let {
            it.accept(this)
            true
          } ?: false
        }

        else -> return@doPreventingRecursion false
      }
    } ?: true
  }

  override fun afterVisitCallExpression(node: UCallExpression) {
    if (node.methodName in ALL_ROUTING_METHODS && node.receiverType.inheritsRoute()) {
      val segmentsSize = KtorUrlPathSpecification.getPathSegments(node).size
      repeat(segmentsSize) {
        currentPathSegments.removeLast()
      }
    }
  }

  private fun collectTags(url: List<UExpression>): List<OasTag> {
    if (!collectTags) return emptyList()

    // Elements shared with the previous segment are skipped, so a comment on an enclosing call
    // becomes a tag only once: in route("/a") { get("/b") }, the route call's comment is taken at
    // index 0 and not again at index 1.
    return url.withIndex().flatMap { (index, expr) ->
      expr.withContainingElements
        ?.filter { element -> index == 0 || element !in url[index - 1].withContainingElements }
        ?.filter { it is UCallExpression }
        ?.flatMapIterable { element -> element.comments.map { OasTag(it.text) } } ?: emptySequence()
    }
  }
}
