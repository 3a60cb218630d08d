/*
 * Models one discovered route as a path plus a request method, with optional PSI anchors and
 * OpenAPI tags. It also defines an OpenAPI wrapper that derives response descriptions lazily from
 * the route's element.
 */
package io.ktor.ide

import com.intellij.microservices.oas.OasResponse
import com.intellij.microservices.oas.OasTag
import com.intellij.microservices.url.UrlPath
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil
import io.ktor.ide.oas.routeResponses
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtElement
import org.jetbrains.kotlin.psi.KtNamedFunction

class KtorUrlMapping(
  val path: UrlPath,
  val requestMethod: RequestMethod,
  val routingCall: KtCallExpression? = null,
  val tags: List<OasTag> = emptyList(),
  val element: PsiElement? = null,
) {
  class FunctionResolveResult(val originFunction: KtNamedFunction?)

  /**
   * Recomputed on every access by walking up from the element, itself included, to the nearest
   * named function; no element or no such function gives a null origin.
   */
  val functionResolveResult: FunctionResolveResult
    get() = FunctionResolveResult(PsiTreeUtil.getParentOfType(element, KtNamedFunction::class.java, false))

  /**
   * Identity is path and method only, so GET /users declared in two places gives equal mappings,
   * and uniqueAndSorted keeps one of them.
   */
  override fun equals(other: Any?) = other is KtorUrlMapping && other.path == path && other.requestMethod == requestMethod
  override fun hashCode() = path.hashCode() * 31 + requestMethod.hashCode()
  override fun toString() = "${requestMethod.method} ${path.fullPresentation}"
}

class KtorOasUrlMapping(val ktorUrlMapping: KtorUrlMapping) {
  /**
   * Only Kotlin elements are analysed; any other element, or none, yields an empty list.
   */
  val responses: List<OasResponse> by lazy { (ktorUrlMapping.element as? KtElement)?.let(::routeResponses).orEmpty() }
}
