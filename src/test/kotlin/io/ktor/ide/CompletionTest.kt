/*
 * Exercises Ktor completions end to end on a test project: client snippets and engines, server and
 * client plugins, install statements and engine blocks. It checks the resulting source and build
 * files.
 */
package io.ktor.ide

import com.intellij.idea.complete
import com.intellij.openapi.project.Project
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CompletionTest {
  /**
   * Each project is created with the generator started.
   */
  private fun project(source: String) = testProject("src/main/kotlin/App.kt" to source).also { generator() }

  private fun Project.text(path: String = "src/main/kotlin/App.kt") = File(basePath, path).readText()

  /**
   * Positions are line:column in App.kt; when an item is given, that item is chosen and inserted.
   */
  private fun Project.items(at: String, item: String? = null) = complete(this, "src/main/kotlin/App.kt:$at", item).map { it.lookupString }

  /**
   * Drops the first io.ktor match in the build file and keeps the rest.
   */
  private fun Project.dependencies() = Regex("io\\.ktor:[^\"]+").findAll(text("build.gradle.kts")).map { it.value }.drop(1).toList()

  @Test
  fun `client snippet with its import and dependency, then an engine`() {
    val project = project("fun f() {\n    val c = ktor\n}")
    assertEquals(listOf("ktor-client"), project.items("2:17", "ktor-client"))
    // Choosing the snippet replaces the typed ktor with a client value and adds the client import
    // at the top.
    assertEquals("import io.ktor.client.*\nfun f() {\n    val client = HttpClient()\n}", project.text())
    assertEquals(listOf("CIO", "Apache"), project.items("3:29", "CIO"))
    assertEquals("import io.ktor.client.*\nimport io.ktor.client.engine.cio.*\nfun f() {\n    val client = HttpClient(CIO)\n}", project.text())
    // Each added artifact carries the 2.3.7 version and a -jvm suffix.
    assertEquals(listOf("io.ktor:ktor-client-core-jvm:2.3.7", "io.ktor:ktor-client-cio-jvm:2.3.7"), project.dependencies())
  }

  @Test
  fun `a server plugin with the plugin it requires, versions resolved, and a repository`() {
    val project = project("import io.ktor.server.application.*\nfun Application.m() {\n    install()\n}")
    // Picking JWT offers its required Authentication plugin first. It then installs JWT nested in
    // Authentication with a jwt block, and appends a REALM template at the end of the file.
    assertEquals(listOf("Authentication", "JWT"), project.items("3:13", "JWT"))
    assertEquals(
      "import io.ktor.server.application.*\nimport io.ktor.server.auth.*\nimport io.ktor.server.auth.jwt.*\n" +
        "fun Application.m() {\n    install(Authentication) {\n        jwt {\n        }\n    }\n}\nconst val REALM = \"ktor\"\n",
      project.text(),
    )
    assertEquals(listOf("io.ktor:ktor-server-auth:2.3.7", "io.ktor:ktor-server-auth-jwt:2.3.7"), project.dependencies())
    // Checks that the plugin's Maven repository was also added to the build file.
    assert("maven(\"https://jitpack.io\")" in project.text("build.gradle.kts"))
  }

  @Test
  fun `client plugins in a client block, none without the generator, and an install statement`() {
    // The file holds both an install inside an HttpClient block and a bare install statement, so
    // both contexts are tested in one file.
    val project = project("fun Application.m() {\n    HttpClient {\n        install()\n    }\n    install\n}")
    assertEquals(listOf("Logging"), project.items("3:17"))
    generator(running = false)
    // With the generator stopped, no plugins are offered.
    assertEquals(emptyList<String>(), project.items("3:17"))
    generator()
    // The bare install statement offers server plugins as install(Name) items.
    assertEquals(listOf("install(Authentication)", "install(JWT)"), project.items("5:12", "install(Authentication)"))
    assertEquals(
      "import io.ktor.server.auth.*\nimport io.ktor.server.application.*\n" +
        "fun Application.m() {\n    HttpClient {\n        install()\n    }\n    install(Authentication) {\n    }\n}",
      project.text(),
    )
  }

  @Test
  fun `an engine block is added when the line has none, and not twice when it has one`() {
    val project = project("import io.ktor.client.*\nval a = HttpClient()\nval b = HttpClient() {\n}")
    project.items("2:20", "Apache")
    project.items("8:20", "Apache")
    val text = project.text()
    // Exactly two engine blocks: one added to a, and one inside b's existing braces rather than a
    // second pair.
    assertEquals(2, Regex("engine \\{").findAll(text).count())
    assert("val a = HttpClient(Apache){\n    engine {" in text && "val b = HttpClient(Apache) {\n    engine {" in text)
  }
}
