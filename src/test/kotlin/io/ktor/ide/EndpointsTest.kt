/*
 * Checks route discovery in two ways. The two registered endpoint providers are run on whole
 * projects, and collectUrlMappingsInside is run on a single file, whose mappings print as "METHOD
 * /path" followed by their tag names. Provider 0 yields the HTTP endpoints and provider 1 the
 * WebSocket ones, each grouped under the file that declares them.
 */
package io.ktor.ide

import com.intellij.ide.plugins.PluginXml
import com.intellij.microservices.endpoints.EndpointsFilter
import com.intellij.microservices.endpoints.EndpointsProvider
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.psi.search.GlobalSearchScope
import org.jetbrains.uast.toUElement
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class EndpointsTest {
  private val providers = PluginXml.extensions<EndpointsProvider<PsiFile, KtorOasUrlMapping>>("microservices.endpointsProvider")

  private fun endpoints(provider: EndpointsProvider<PsiFile, KtorOasUrlMapping>, project: Project) =
    provider.getEndpointGroups(project, EndpointsFilter(GlobalSearchScope.projectScope(project)))
      .flatMap { group -> provider.getEndpoints(group).map { "${group.name} ${it.ktorUrlMapping}" } }

  private fun routes(source: String, collectTags: Boolean = false): List<String> {
    // Four Ktor imports are prepended so that routing, authenticate and rateLimit resolve in the
    // snippet.
    val project = testProject("src/main/kotlin/App.kt" to "import io.ktor.server.application.*\nimport io.ktor.server.routing.*\nimport io.ktor.server.auth.*\nimport io.ktor.server.plugins.ratelimit.*\n$source")
    return collectUrlMappingsInside(project.ktFile("src/main/kotlin/App.kt").toUElement(), collectTags).map { "$it${it.tags.map { t -> t.name }}" }
  }

  @Test
  fun `HTTP endpoints of the sample project`() {
    // Plain.kt holds no routes, so only the group of the sample's Application.kt appears.
    val project = testProject("src/main/kotlin/com/example/Plain.kt" to "package com.example\nfun plain() = 1", sample = true)
    assertEquals(
      listOf("Application.kt DELETE /api/users/{id}", "Application.kt GET /api/users", "Application.kt POST /api/users/{id}", "Application.kt GET /profile"),
      endpoints(providers[0], project),
    )
  }

  @Test
  fun `WebSocket endpoints of the sample project`() {
    assertEquals(listOf("Application.kt WEBSOCKET /api/chat"), endpoints(providers[1], testProject()))
  }

  @Test
  fun `without a Ktor library both providers are unavailable`() {
    // Passing files together with build = "" writes an empty build file and copies no sample, so
    // no Ktor library is present.
    val project = testProject("src/main/kotlin/App.kt" to "fun main() {}", build = "")
    assertEquals(listOf(EndpointsProvider.Status.UNAVAILABLE, EndpointsProvider.Status.UNAVAILABLE), providers.map { it.getStatus(project) })
  }

  @Test
  fun `nested prefixes, authenticate and rateLimit`() {
    // Segments join with a slash whether or not they start with one, so route("/a"), route("b")
    // and get("c") give /a/b/c. authenticate and rateLimit add no segment.
    assertEquals(
      listOf("GET /a/b/c[]", "POST /a/{id}[]"),
      routes("fun Application.m() { routing { route(\"/a\") { route(\"b\") { authenticate { get(\"c\") { } } }; rateLimit { post(\"{id}\") { } } } } }"),
    )
  }

  @Test
  fun `routes through an extension function, a function reference and a lambda parameter`() {
    // Each extension declaration is reported on its own (/ext, /ref) and again under the prefixes
    // at its call site. wrap(Route::ref) inside route("/x") adds wrap's own /x, giving /x/x/ref.
    assertEquals(
      listOf("GET /ext[]", "GET /x/ext[]", "GET /x/param[]", "GET /ref[]", "GET /x/x/ref[]"),
      routes(
        """
        fun Route.ext() { get("/ext") { } }
        fun Route.ref() { get("/ref") { } }
        fun Route.wrap(build: Route.() -> Unit) { route("/x") { build() } }
        fun Application.m() { routing { route("/x") { ext(); wrap(Route::ref) }; wrap { get("/param") { } } } }
        """,
      ),
    )
  }

  @Test
  fun `comments on routing calls become tags when asked`() {
    // The line comment above each routing call becomes a tag only when collectTags is set.
    val source = "fun Application.m() { routing {\n// users\nroute(\"/u\") {\n// list\nget(\"l\") { } } } }"
    assertEquals(listOf("GET /u/l[// users, // list]"), routes(source, collectTags = true))
    assertEquals(listOf("GET /u/l[]"), routes(source))
  }
}
