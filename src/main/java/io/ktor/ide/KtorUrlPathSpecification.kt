/*
 * Finds the path argument of a Ktor routing call and turns path strings into a UrlPath. A call
 * with a type argument is treated as a typed route, and its path is the first argument of the
 * route class's Location or Resource annotation. Any other call takes its path from the called
 * function's path parameter, either named or by position. parsePath then splits the collected
 * strings on slashes and marks braced pieces as variables.
 */
package io.ktor.ide

import com.intellij.microservices.url.UrlPath
import io.ktor.ide.utils.resolveToCalledDeclaration
import org.jetbrains.kotlin.idea.references.mainReference
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtFunction
import org.jetbrains.kotlin.psi.KtStringTemplateExpression
import org.jetbrains.uast.UCallExpression
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.expressions.UInjectionHost
import org.jetbrains.uast.toUElement

object KtorUrlPathSpecification {
  fun getPathSegments(call: UCallExpression): List<UExpression> {
    val psi = call.sourcePsi as? KtCallExpression ?: return emptyList()
    // Once a type argument is present, an unresolvable route class returns no path instead of
    // falling through to the value arguments.
    psi.typeArguments.firstOrNull()?.typeElement?.let { type ->
      val routeClass = type.referenceExpression?.mainReference?.resolve() as? KtClassOrObject ?: return emptyList()
      val annotation = routeClass.annotationEntries.firstOrNull { entry ->
        LOCATION_ANNOTATION_FQNAMES.any { it.substringAfterLast('.') == entry.typeReference?.text }
      }
      return listOfNotNull(annotation?.valueArguments?.firstOrNull()?.getArgumentExpression().toUElement() as? UExpression)
    }
    val function = resolveToCalledDeclaration(psi) as? KtFunction ?: return emptyList()
    // Set to -1 when the resolved function has no parameter named path.
    val index = function.valueParameters.indexOfFirst { it.name == PATH_PARAM }
    // A named path = argument wins. Otherwise the positional argument at the parameter's index is
    // used, unless the index is -1 or that argument is itself named.
    val argument = psi.valueArguments.firstOrNull { it.getArgumentName() == PATH_PARAM }
      ?: psi.valueArgumentList?.arguments?.getOrNull(index)?.takeUnless { index < 0 || it.isNamed }
    return listOfNotNull(argument?.getArgumentExpression().toUElement() as? UExpression)
  }
}

fun parsePath(segments: List<UExpression>): UrlPath {
  val parts = segments.flatMap { segment ->
    val text = (segment as? UInjectionHost)?.evaluateToString() ?: (segment.sourcePsi as? KtStringTemplateExpression)?.plainContent ?: segment.sourcePsi?.text ?: ""
    // Empty pieces from leading, trailing or doubled slashes are dropped, so /api//users/ gives
    // api and users.
    text.split('/').filter { it.isNotEmpty() }
  }.map { part ->
    if (part.startsWith("{") && part.endsWith("}")) UrlPath.PathSegment.Variable(part.trim('{', '}').removeSuffix("?").removeSuffix("..."))
    else UrlPath.PathSegment.Exact(part)
  }
  // The result always starts with an empty Exact segment before the parts; with no parts a second
  // empty segment is added, so both / and an empty string give two empty segments.
  return UrlPath(listOf(UrlPath.PathSegment.Exact("")) + parts.ifEmpty { listOf(UrlPath.PathSegment.Exact("")) })
}
