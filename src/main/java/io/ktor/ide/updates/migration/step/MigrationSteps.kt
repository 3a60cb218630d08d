package io.ktor.ide.updates.migration.step

import com.intellij.buildsystem.model.unified.UnifiedCoordinates
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import io.ktor.ide.initializr.json.KtorMigration
import io.ktor.ide.utils.KtorVersionModel

/** `group:artifact` of the coordinates. */
fun depToString(coordinates: UnifiedCoordinates): String = "${coordinates.groupId}:${coordinates.artifactId}"

/** The coordinates that `group:artifact` and a version spell. */
fun stringToDep(dependency: String, version: String): UnifiedCoordinates =
  UnifiedCoordinates(dependency.substringBefore(':'), dependency.substringAfter(':'), version)

/** Reads and changes the dependencies of the project's modules. */
class BuildDependencyService(val project: Project) {
  companion object {
    fun forProject(project: Project): BuildDependencyService = BuildDependencyService(project)
  }
}

/** One step of a migration: prepared for a module, it gives the change to apply. */
interface KtorMigrationStep {
  val name: String
  fun prepare(module: Module): () -> Unit
}

fun getMigrationStepsForModule(
  migration: KtorMigration,
  service: BuildDependencyService,
  to: KtorVersionModel,
  from: KtorVersionModel,
): List<KtorMigrationStep> = TODO("migration: issue 9")
