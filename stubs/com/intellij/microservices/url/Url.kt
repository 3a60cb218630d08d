// Stand-in for the host IDE.
package com.intellij.microservices.url

import com.intellij.psi.PsiElement

object UrlConstants {
  val HTTP_SCHEMES = listOf("http://", "https://")
  val WS_SCHEMES = listOf("ws://", "wss://")
}

data class UrlPath(val segments: List<PathSegment>) {
  sealed interface PathSegment {
    data class Exact(val value: String) : PathSegment
    data class Variable(val variableName: String?) : PathSegment
  }

  fun interface PathSegmentRenderer {
    fun render(segment: PathSegment): String
  }

  fun getPresentation(renderer: PathSegmentRenderer): String = segments.joinToString("/") { renderer.render(it) }

  companion object {
    val FULL_PATH_VARIABLE_PRESENTATION = PathSegmentRenderer {
      when (it) {
        is PathSegment.Exact -> it.value
        is PathSegment.Variable -> "{${it.variableName ?: ""}}"
      }
    }
  }
}

interface UrlTargetInfo {
  val schemes: List<String>
  val path: UrlPath
  val methods: Set<String>
  fun resolveToPsiElement(): PsiElement?
}

class UrlResolveRequest(val path: UrlPath, val method: String? = null)
