/*
 * Checks the OpenAPI produced for Ktor routes. Codes, descriptions and examples are read from
 * respond and respondRedirect calls and from StatusPages handlers. Each case fills the ROUTES
 * placeholder of one shared application and renders every endpoint's specification as text through
 * describe. The last test has the intention write the results into documentation.yaml.
 */
package io.ktor.ide

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.ide.plugins.PluginXml
import com.intellij.idea.describe
import com.intellij.microservices.endpoints.EndpointsUrlTargetProvider
import com.intellij.psi.PsiFile
import io.ktor.ide.actions.swagger.KtorGenerateOpenApiIntention
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.snakeyaml.engine.v2.api.Load
import org.snakeyaml.engine.v2.api.LoadSettings

class OpenApiTest {
  /**
   * Declares a status helper, an exception whose status is set by its constructor, and StatusPages
   * handlers both inline and in an included extension, so codes can be followed through each of
   * them.
   */
  private val app = """
    import io.ktor.http.*
    import io.ktor.server.application.*
    import io.ktor.server.plugins.*
    import io.ktor.server.plugins.statuspages.*
    import io.ktor.server.response.*
    import io.ktor.server.routing.*
    data class User(val name: String, val age: Int)
    open class ApiException(val status: HttpStatusCode) : Exception()
    class Gone : ApiException(HttpStatusCode.Gone)
    fun created(): HttpStatusCode = HttpStatusCode.Created
    fun StatusPagesConfig.apiErrors() { exception<ApiException> { call, cause -> call.respond(cause.status, "api") } }
    fun Application.module() {
      install(StatusPages) {
        exception<NotFoundException> { call, cause -> call.respond(HttpStatusCode.NotFound, "missing") }
        apiErrors()
      }
      routing {
        get("/users/{id}") {
          // the user
          val user = User("Ann", 30)
          if (user.age > 100) throw NotFoundException()
          call.respond(HttpStatusCode.OK, user)
        }
        post("/users") { call.respond(HttpStatusCode.Created, "done") }
        get("/old") { call.respondRedirect("/x", permanent = true) }
        ROUTES
      }
    }
  """

  private fun openApi(routes: String = ""): String {
    val project = testProject("src/main/kotlin/App.kt" to app.replace("ROUTES", routes))
    val provider = PluginXml.extensions<EndpointsUrlTargetProvider<PsiFile, KtorOasUrlMapping>>("microservices.endpointsProvider")[0]
    val file = project.ktFile("src/main/kotlin/App.kt")
    // The !! requires a specification for every listed endpoint. Each rendered block starts with
    // "method path", followed by its indented response lines.
    return provider.getEndpoints(file).joinToString("") { describe(provider.getOpenApiSpecification(file, it)!!, "") }
  }

  @Test
  fun `each endpoint's OpenAPI has its responses`() {
    assertEquals(
      """
      get /users/{id} parameters=[id(path)]
        200 the user application/json example={name: "Ann", age: "30"}
        404 Not Found text/plain example="missing"
      get /old
        301 Moved Permanently
      post /users
        201 Created text/plain example="done"
      """.trimIndent(),
      openApi().trim(),
    )
  }

  @Test
  fun `status codes through a variable and a helper function, redirect permanence`() {
    val routes = """get("/v") { val s = HttpStatusCode.Accepted; call.respond(s, "v") }
      get("/f") { call.respond(created(), "f") }
      get("/r") { call.respondRedirect("/x", permanent = false) }"""
    // Accepted is followed through the local s and Created through created(). permanent = false
    // gives 302 Found.
    assertEquals(listOf("202 Accepted text/plain example=\"v\"", "201 Created text/plain example=\"f\"", "302 Found"), codes(openApi(routes), "/v", "/f", "/r"))
  }

  @Test
  fun `examples for a string, an object, an array and a map`() {
    val routes = """get("/s") { call.respond("s") }
      get("/o") { call.respond(User(age = 5, name = "Bo")) }
      get("/a") { call.respond(listOf("a", "b")) }
      get("/m") { call.respond(mapOf("k" to 1)) }"""
    // Object examples keep the call's argument order, so User(age = 5, name = "Bo") lists age
    // first. Lists become arrays and maps become objects.
    assertEquals(
      listOf("""text/plain example="s"""", """application/json example={age: "5", name: "Bo"}""",
        """application/json example=["a", "b"]""", """application/json example={k: "1"}"""),
      codes(openApi(routes), "/s", "/o", "/a", "/m").map { it!!.substringAfter("OK ") },
    )
  }

  @Test
  fun `StatusPages maps an exception through an included extension with the exception's own status`() {
    val routes = """get("/g") { throw Gone() }
      get("/i") { throw IllegalStateException() }"""
    // Gone reaches the handler with cause.status set by ApiException's constructor.
    // IllegalStateException has no handler, so /i lists no response and codes gives null.
    assertEquals(listOf("410 Gone text/plain example=\"api\"", null), codes(openApi(routes), "/g", "/i"))
  }

  /**
   * Takes the first line after "get path", the first response, and trims it when indented. An
   * unindented line means there is no response and gives null.
   */
  private fun codes(text: String, vararg paths: String) =
    paths.map { p -> text.substringAfter("get $p\n").lines()[0].takeIf { it.startsWith(" ") }?.trim() }

  @Test
  fun `the intention writes the module's OpenAPI file, offered only in a module with that file`() {
    val project = testProject("src/main/kotlin/App.kt" to app.replace("ROUTES", ""), "src/main/resources/openapi/documentation.yaml" to "info: {title: T}")
    val intention = PluginXml.extensions<IntentionAction>("intentionAction").first { it is KtorGenerateOpenApiIntention }
    val available = listOf("routing {", "data class").map { project.editorAt("src/main/kotlin/App.kt", it).let { (f, e) -> intention.isAvailable(project, e, f) } }
    assertEquals(listOf(true, false), available)
    val (file, editor) = project.editorAt("src/main/kotlin/App.kt", "routing {")
    intention.invoke(project, editor, file)
    val yaml = File(project.basePath, "src/main/resources/openapi/documentation.yaml")
    val doc = Load(LoadSettings.builder().build()).loadFromString(yaml.readText()) as Map<*, *>
    // Reduces the parsed YAML to path → method → set of response codes.
    val paths = (doc["paths"] as Map<*, *>).mapValues { p -> (p.value as Map<*, *>).mapValues { ((it.value as Map<*, *>)["responses"] as Map<*, *>).keys } }
    // The existing info section survives the rewrite.
    assertEquals(mapOf("title" to "T"), doc["info"])
    assertEquals(mapOf("/users/{id}" to mapOf("get" to setOf("200", "404")), "/old" to mapOf("get" to setOf("301")), "/users" to mapOf("post" to setOf("201"))), paths)
    yaml.delete()
    assertEquals(false, intention.isAvailable(project, editor, file))
  }
}
