/*
 * Checks how debugger stack frames are labelled inside Ktor plugin handlers. Each test writes a
 * source file, and the helper turns every println line in it into a "path:line" frame locator. The
 * shared frames call renders these locators. Frames inside a recognised plugin handler get a
 * "Plugin: handler" prefix, and all other frames keep their plain locator.
 */
package io.ktor.ide

import com.intellij.idea.frames
import com.intellij.openapi.project.Project
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DebuggerFramesTest {
  /**
   * Lines are numbered from 1 (index + 1), so the println on the fifth line of Plugins.kt becomes
   * "com/example/Plugins.kt:5". Extra locators follow in the order given. Only the text after " ->
   * " is kept, and a result without that separator is kept whole.
   */
  private fun frames(project: Project, path: String, vararg extra: String): List<String> {
    val lines = File(project.basePath, "src/main/kotlin/$path").readLines().withIndex().filter { "println" in it.value }
    return frames(project, lines.map { "$path:${it.index + 1}" } + extra).map { it.substringAfter(" -> ") }
  }

  @Test
  fun `Ktor plugin frames named, line-less Ktor frame dropped, others kept`() {
    // sample = true copies the sample project, so the com/example/Application.kt extras exist. The
    // locator without a line renders as "(not shown)". The one with a line loses its package
    // folders, and the JDK frame comes back unchanged.
    val project = testProject("src/main/kotlin/com/example/Plugins.kt" to """
      package com.example
      import io.ktor.server.application.*
      val Audit = createApplicationPlugin("Audit") {
        onCall { call ->
          println(call)
        }
      }
      class Auditing {
        companion object Feature : ApplicationPlugin<Application, Unit, Auditing> {
          override fun install(pipeline: Application, configure: Unit.() -> Unit): Auditing {
            pipeline.intercept(ApplicationCallPipeline.Call) {
              println("audit")
            }
            return Auditing()
          }
        }
      }
    """, sample = true)
    assertEquals(
      listOf("Audit: pluginBuilder.onCall (Plugins.kt:5)", "Auditing: ApplicationCallPipeline.Call (Plugins.kt:12)", "(not shown)", "Application.kt:12", "java/lang/Thread.java:1583"),
      frames(project, "com/example/Plugins.kt", "com/example/Application.kt", "com/example/Application.kt:12", "java/lang/Thread.java:1583"),
    )
  }

  @Test
  fun `handler name for invoke and for a named member, unknown receiver refused`() {
    val project = testProject("src/main/kotlin/Scoped.kt" to """
      package io.ktor.server.application
      class RouteScopedPluginBuilder { operator fun invoke(block: () -> Unit) {}; fun onCall(block: () -> Unit) {} }
      class Other { fun onCall(block: () -> Unit) {} }
      fun createRouteScopedPlugin(name: String, body: RouteScopedPluginBuilder.() -> Unit) {}
      val p = createRouteScopedPlugin(name = "Scoped") {
        invoke {
          println()
        }
        onCall {
          println()
        }
        Other().onCall {
          println()
        }
      }
    """)
    assertEquals(listOf("Scoped: routeScopedPluginBuilder (Scoped.kt:7)", "Scoped: routeScopedPluginBuilder.onCall (Scoped.kt:10)", "Scoped.kt:13"), frames(project, "Scoped.kt"))
  }

  @Test
  fun `old-style plugin needs an install override of two parameters in a plugin class`() {
    val project = testProject("src/main/kotlin/Old.kt" to """
      import io.ktor.server.application.*
      class NoOverride { companion object : ApplicationPlugin { fun install(pipeline: Application, configure: Any) { pipeline.intercept(ApplicationCallPipeline.Call) {
        println()
      } } } }
      class ThreeParameters { companion object : ApplicationPlugin { override fun install(pipeline: Application, configure: Any, extra: Int) { pipeline.intercept(ApplicationCallPipeline.Call) {
        println()
      } } } }
      class NotAPlugin { companion object : Any { override fun install(pipeline: Application, configure: Any) { pipeline.intercept(ApplicationCallPipeline.Call) {
        println()
      } } } }
    """)
    assertEquals(listOf("Old.kt:3", "Old.kt:6", "Old.kt:9"), frames(project, "Old.kt"))
  }
}
