/*
 * Checks migration of a Ktor 1 module in three parts: the migrate action, which talks to the
 * locally started generator service; which modules are offered; and which steps apply between two
 * versions.
 */
package io.ktor.ide

import com.intellij.idea.migrate
import com.intellij.openapi.project.Project
import io.ktor.ide.initializr.json.KtorMigration
import io.ktor.ide.initializr.json.KtorMigrationStepDescriptor
import io.ktor.ide.settings.KtorSettings
import io.ktor.ide.updates.migration.step.BuildDependencyService
import io.ktor.ide.updates.migration.step.getMigrationStepsForModule
import io.ktor.ide.updates.modulesAvailableForMigration
import io.ktor.ide.utils.KtorVersionModel
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MigrationTest {
  /**
   * Ktor 1.6.8, including the artifact ktor-auth, which migration renames to ktor-server-auth.
   */
  private val old = """dependencies { implementation("io.ktor:ktor-server-core:1.6.8"); implementation("io.ktor:ktor-auth:1.6.8") }"""
  private val source = "import io.ktor.application.*\nimport io.ktor.routing.*\nfun Application.m() { routing { } }"

  private fun project(build: String = old) = testProject("src/main/kotlin/App.kt" to source, build = build)

  private fun files(project: Project) =
    listOf("build.gradle.kts", "src/main/kotlin/App.kt").map { File(project.basePath, it).readText() }

  @Test
  fun `the action migrates build file and imports, and puts the auto-import setting back`() {
    generator()
    val project = project()
    migrate(project)
    assertEquals(
      listOf(
        """dependencies { implementation("io.ktor:ktor-server-core:2.3.7"); implementation("io.ktor:ktor-server-auth:2.3.7") }""",
        "import io.ktor.server.application.*\nimport io.ktor.server.routing.*\nfun Application.m() { routing { } }",
      ),
      files(project),
    )
    assertTrue(KtorSettings.getInstance(project).autoAddImports)
  }

  @Test
  fun `without the generator nothing changes`() {
    // The generator is started and stopped at once, so its URL answers nothing and both files stay
    // as written.
    generator(running = false)
    val project = project()
    migrate(project)
    assertEquals(listOf(old, source), files(project))
  }

  @Test
  fun `modules older than the target with a Ktor library and not multiplatform are offered`() {
    // Only the first build qualifies. 2.3.7 is not older than the target, the third build has no
    // Ktor library, and the fourth is multiplatform.
    val builds = listOf(old, KTOR_BUILD, """dependencies { implementation("org.x:y:1.0") }""", "plugins { kotlin(\"multiplatform\") }\n$old")
    assertEquals(listOf(1, 0, 0, 0), builds.map { modulesAvailableForMigration(project(it), KtorVersionModel("2.3.7")).size })
  }

  @Test
  fun `steps after the module's version up to the target`() {
    // 1.6.0 is not after the module's 1.6.8, and 3.1.0 is beyond the 3.0.0 target, so only 2.0.0
    // and 3.0.0 remain.
    val migration = KtorMigration("3.0.0", listOf("1.6.0", "2.0.0", "3.0.0", "3.1.0").map { KtorMigrationStepDescriptor(version = it) })
    val steps = getMigrationStepsForModule(migration, BuildDependencyService.forProject(project()), KtorVersionModel("3.0.0"), KtorVersionModel("1.6.8"))
    assertEquals(listOf("Ktor 2.0.0", "Ktor 3.0.0"), steps.map { it.name })
  }
}
