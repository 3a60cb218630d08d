/*
 * Checks three test writers for routes: an intention for an Application function, one for a Route
 * extension, and an inlay action for a single route. Each writes into the test file mirroring the
 * source file and adds test dependencies to build.gradle.kts. They use testApplication, or
 * withTestApplication for Ktor 1.
 */
package io.ktor.ide

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.ide.plugins.PluginXml
import com.intellij.idea.inlay
import com.intellij.openapi.project.Project
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RouteTestsTest {
  private val intentions = PluginXml.extensions<IntentionAction>("intentionAction")
  /**
   * Intentions are picked by their displayed text, so these bundle keys must match the registered
   * ones.
   */
  private val module = intentions.first { it.getText() == KtorStarterBundle.message("ktor.create.module.test") }
  private val extension = intentions.first { it.getText() == KtorStarterBundle.message("ktor.create.extension.test") }
  private val app = "src/main/kotlin/com/example/Application.kt"

  private fun Project.available(intention: IntentionAction, marker: String) = editorAt(app, marker).let { (file, editor) -> intention.isAvailable(this, editor, file) }

  private fun Project.run(intention: IntentionAction, marker: String): String {
    val (file, editor) = editorAt(app, marker)
    intention.invoke(this, editor, file)
    return File(basePath, "src/test/kotlin/com/example/ApplicationTest.kt").readText()
  }

  /**
   * The test file mirrors the source path: src/main/kotlin/app/Main.kt is read back as
   * src/test/kotlin/app/MainTest.kt.
   */
  private fun Project.inlay(path: String, marker: String): String {
    inlay(this, path, marker)
    return File(basePath, "src/test/kotlin/" + path.removePrefix("src/main/kotlin/").replace(".kt", "Test.kt")).readText()
  }

  private val Project.build get() = File(basePath, "build.gradle.kts").readText()

  /**
   * Collects the names of all declared functions, in order of appearance.
   */
  private fun names(text: String) = Regex("fun (\\w+)\\(").findAll(text).map { it.groupValues[1] }.toList()

  @Test
  fun `module intention writes a test per route and adds the test dependencies`() {
    val project = testProject()
    val text = project.run(module, "routing {")
    // Names join the method and the path segments with braces removed: DELETE /api/users/{id}
    // gives testDeleteApiUsersId.
    assertEquals(listOf("testDeleteApiUsersId", "testGetApiUsers", "testPostApiUsersId", "testWebsocketApiChat", "testGetProfile"), names(text))
    assertTrue("package com.example\n" in text)
    val profile = "fun testGetProfile() = testApplication {\n        application {\n            module()\n        }\n        client.get(\"/profile\").apply {\n"
    assertTrue("$profile            TODO(\"Please write your test here\")\n        }\n    }" in text)
    assertTrue("createClient { install(WebSockets) }.webSocket(\"/api/chat\") {" in text)
    // The test host takes the project's Ktor version 2.3.7 with the -jvm artifact.
    assertTrue("testImplementation(\"io.ktor:ktor-server-test-host-jvm:2.3.7\")\n    testImplementation(\"org.jetbrains.kotlin:kotlin-test-junit:1.9.22\")" in project.build)
  }

  @Test
  fun `Route extension intention writes the tests of its own routes`() {
    val text = testProject().run(extension, "get(\"/profile\")")
    assertEquals(listOf("testGetProfile"), names(text))
    // Tests for a Route extension carry no application block starting a module.
    assertFalse("application {" in text)
  }

  @Test
  fun `inlay action writes the test of one route named by the dialog`() {
    assertEquals(listOf("testGetProfile"), names(testProject().inlay(app, "\"/profile\"")))
  }

  @Test
  fun `intentions are offered only in a function of their receiver type`() {
    val project = testProject()
    assertTrue(project.available(module, "routing {") && project.available(extension, "get(\"/profile\")"))
    assertFalse(project.available(module, "package") || project.available(extension, "package"))
    // Each intention refuses the other's receiver type.
    assertFalse(project.available(module, "get(\"/profile\")") || project.available(extension, "routing {"))
  }

  @Test
  fun `routes in an embeddedServer lambda get a module function extracted first`() {
    val source = "package app\nimport io.ktor.server.application.*\nimport io.ktor.server.engine.*\nimport io.ktor.server.routing.*\n" +
      "fun main() {\n    embeddedServer(Netty) {\n        routing { get(\"/hi\") { } }\n    }.start()\n}"
    val project = testProject("src/main/kotlin/app/Main.kt" to source)
    val text = project.inlay("src/main/kotlin/app/Main.kt", "\"/hi\"")
    // The routing moves into a new Application.module appended at the end of the file.
    // embeddedServer's lambda then calls module(), and the generated test does the same.
    assertTrue("application {\n            module()\n        }\n        client.get(\"/hi\")" in text)
    assertTrue(File(project.basePath, "src/main/kotlin/app/Main.kt").readText().endsWith(
      "embeddedServer(Netty) {\n        module()\n    }.start()\n}\nfun Application.module() {\n    routing { get(\"/hi\") { } }\n}\n"))
  }

  @Test
  fun `a second run numbers colliding names and adds no dependency twice, a multiplatform module gets none`() {
    val project = testProject()
    project.run(module, "routing {")
    val text = project.run(module, "routing {")
    // Colliding names get a numeric suffix starting at 0.
    assertEquals(listOf("testGetProfile", "testGetProfile0"), names(text).filter { "Profile" in it })
    assertEquals(1, Regex("ktor-server-test-host").findAll(project.build).count())
    assertEquals(1, Regex("kotlin-test-junit").findAll(project.build).count())
    // Overwrites the sample's build file with a multiplatform one. All five tests are still
    // written, but no testImplementation line is added.
    val mpp = testProject("build.gradle.kts" to "plugins { kotlin(\"multiplatform\") version \"1.9.22\" }\n$KTOR_BUILD", sample = true)
    assertEquals(5, names(mpp.run(module, "routing {")).size)
    assertFalse("testImplementation" in mpp.build)
  }

  @Test
  fun `Ktor 1 gets the withTestApplication form, its WebSocket conversation and the non-jvm test host`() {
    // Replacing "-jvm:2.3.7" with ":1.6.8" turns KTOR_BUILD into io.ktor:ktor-server-core:1.6.8, a
    // Ktor 1 build.
    val project = testProject("build.gradle.kts" to KTOR_BUILD.replace("-jvm:2.3.7", ":1.6.8"), sample = true)
    val text = project.run(module, "routing {")
    assertTrue("withTestApplication({ module() }) {\n        handleRequest(HttpMethod.Get, \"/profile\").apply {" in text)
    assertTrue("handleWebSocketConversation(\"/api/chat\") { incoming, outgoing ->" in text)
    assertTrue("io.ktor:ktor-server-test-host:1.6.8" in project.build)
  }

  @Test
  fun `a route of a Ktor 1 source gets its test through the inlay action`() {
    val source = "package old\nimport io.ktor.application.*\nimport io.ktor.routing.*\nfun Application.legacy() { routing { get(\"/ping\") { } } }"
    val project = testProject("src/main/kotlin/old/Old.kt" to source, build = KTOR_BUILD.replace("-jvm:2.3.7", ":1.6.8"))
    val text = project.inlay("src/main/kotlin/old/Old.kt", "get(\"/ping\")")
    // withTestApplication calls the enclosing Application extension, here legacy().
    assertTrue("withTestApplication({ legacy() }) {\n        handleRequest(HttpMethod.Get, \"/ping\").apply {" in text)
    assertTrue("io.ktor:ktor-server-test-host:1.6.8" in project.build)
  }
}
