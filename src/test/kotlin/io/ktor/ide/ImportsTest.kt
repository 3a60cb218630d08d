/*
 * Checks that the Ktor reference importer and the auto-import filter act only in files importing
 * Ktor, and that their switch is kept in .idea/ktor.xml. Each project has one file importing
 * io.ktor.server.application and one without, and the tests compare both extensions' enabled
 * flags.
 */
package io.ktor.ide

import com.intellij.ide.plugins.PluginXml
import com.intellij.openapi.project.Project
import io.ktor.ide.settings.KtorSettings
import org.jetbrains.kotlin.idea.codeInsight.AbstractKotlinReferenceImporter
import org.jetbrains.kotlin.idea.codeInsight.AutoImportsFilter
import org.jetbrains.kotlin.name.FqName
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ImportsTest {
  private val importer = PluginXml.extensions<AbstractKotlinReferenceImporter>("referenceImporter").single()
  private val filter = PluginXml.extensions<AutoImportsFilter>("autoImportsFilter").single()
  /**
   * One Ktor name and one other name share a short name, so the filter's choice is visible.
   */
  private val suggestions = listOf(FqName("io.ktor.server.response.respond"), FqName("com.example.respond"))

  private fun project(vararg files: Pair<String, String>) =
    testProject("src/main/kotlin/Ktor.kt" to "import io.ktor.server.application.*\nfun f() = 1", "src/main/kotlin/Plain.kt" to "fun g() = 1", *files)

  private fun state(project: Project, path: String) = project.ktFile(path).let { listOf(importer.isEnabledFor(it), filter.isEnabledFor(it, suggestions)) }

  @Test
  fun `Ktor names only in a file importing Ktor`() {
    val project = project()
    assertEquals(listOf(true, true), state(project, "src/main/kotlin/Ktor.kt"))
    assertEquals(listOf(suggestions[0]), filter.filter(suggestions))
    assertEquals(listOf(false, false), state(project, "src/main/kotlin/Plain.kt"))
  }

  @Test
  fun `settings are kept in the project's ktor xml`() {
    // autoAddImports=false turns both off even in the Ktor file. After save, a fresh Project on
    // the same folder reads that value back together with the changed updateOpenAPI.
    val project = project(".idea/ktor.xml" to """<project version="4"><component name="KtorOptions"><option name="autoAddImports" value="false" /></component></project>""")
    assertEquals(listOf(false, false), state(project, "src/main/kotlin/Ktor.kt"))
    KtorSettings.getInstance(project).updateOpenAPI = true
    project.save()
    assertEquals(listOf(false, true), Project(project.basePath).let { KtorSettings.getInstance(it) }.let { listOf(it.autoAddImports, it.updateOpenAPI) })
  }

  @Test
  fun `with no Ktor name among the suggestions all are kept`() {
    // Non-Ktor names are removed only when a Ktor name is present; otherwise the list is returned
    // as is.
    assertEquals(suggestions.drop(1), filter.filter(suggestions.drop(1)))
  }
}
