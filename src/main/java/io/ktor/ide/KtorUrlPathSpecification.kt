package io.ktor.ide

import com.intellij.microservices.url.UrlPath
import org.jetbrains.uast.UCallExpression
import org.jetbrains.uast.UExpression

object KtorUrlPathSpecification {
  /** The path arguments of a routing call: its path string, or the path of its typed route class. */
  fun getPathSegments(call: UCallExpression): List<UExpression> = TODO("endpoints: issue 3")
}

/** The path that routing path arguments spell, each `{name}` a path variable. */
fun parsePath(segments: List<UExpression>): UrlPath = TODO("endpoints: issue 3")
