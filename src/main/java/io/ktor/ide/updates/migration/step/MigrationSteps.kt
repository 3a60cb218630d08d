/*
 * Builds the migration steps between two Ktor versions from a fetched migration and applies them
 * to a module. Applying rewrites io.ktor dependency coordinates and versions, then renames package
 * prefixes in project Kotlin files. Each step gathers its inputs in prepare and returns an action
 * that makes the edits, so all reads happen before any change.
 */
package io.ktor.ide.updates.migration.step

import com.intellij.buildsystem.model.unified.UnifiedCoordinates
import com.intellij.buildsystem.model.unified.UnifiedDependency
import com.intellij.externalSystem.DependencyModifierService
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiManager
import com.intellij.psi.search.GlobalSearchScope
import io.ktor.ide.getKotlinRestrictedScope
import io.ktor.ide.initializr.json.KtorMigration
import io.ktor.ide.initializr.json.KtorMigrationStepDescriptor
import io.ktor.ide.utils.KtorVersionModel

/**
 * Gives coordinates as group:artifact without a version, matching the keys of a step's dependency
 * map.
 */
fun depToString(coordinates: UnifiedCoordinates): String = "${coordinates.groupId}:${coordinates.artifactId}"

/**
 * Splits at the first colon; for example, io.ktor:ktor-server-core with 2.3.7 gives group io.ktor,
 * artifact ktor-server-core and version 2.3.7. Without a colon, both parts are the whole string.
 */
fun stringToDep(dependency: String, version: String): UnifiedCoordinates =
  UnifiedCoordinates(dependency.substringBefore(':'), dependency.substringAfter(':'), version)

class BuildDependencyService(val project: Project) {
  fun dependencies(module: Module) = DependencyModifierService.getInstance(project).declaredDependencies(module)

  fun updateDependency(module: Module, old: UnifiedDependency, new: UnifiedDependency) =
    DependencyModifierService.getInstance(project).updateDependency(module, old, new)

  companion object {
    fun forProject(project: Project): BuildDependencyService = BuildDependencyService(project)
  }
}

interface KtorMigrationStep {
  val name: String
  fun prepare(module: Module): () -> Unit
}

fun getMigrationStepsForModule(
  migration: KtorMigration,
  service: BuildDependencyService,
  to: KtorVersionModel,
  from: KtorVersionModel,
): List<KtorMigrationStep> = migration.steps
  .filter { KtorVersionModel(it.version) > from && KtorVersionModel(it.version) <= to }
  .map { KtorDescribedMigrationStep(it, service, to) }

private class KtorDescribedMigrationStep(
  private val step: KtorMigrationStepDescriptor,
  private val service: BuildDependencyService,
  private val to: KtorVersionModel,
) : KtorMigrationStep {
  override val name: String get() = "Ktor ${step.version}"

  override fun prepare(module: Module): () -> Unit {
    val project = module.project
    // Only dependencies in group io.ktor are read, and they are read before the returned action
    // runs.
    val dependencies = service.dependencies(module).filter { it.coordinates.groupId == "io.ktor" }
    val files = getKotlinRestrictedScope(GlobalSearchScope.projectScope(project)).files
      .mapNotNull { PsiManager.getInstance(project).findFile(it) }
    return {
      for (old in dependencies) {
        // A dependency absent from the step's map keeps its coordinates but still gets the target
        // version.
        val coordinates = depToString(old.coordinates).let { step.dependencies[it] ?: it }
        // The version is always to, not the step's own version, and the old scope is kept.
        service.updateDependency(module, old, UnifiedDependency(stringToDep(coordinates, to.toString()), old.scope))
      }
      for (file in files) {
        val document = PsiDocumentManager.getInstance(project).getDocument(file)
        // Replaces each old package followed by a dot across the whole text, in map order. It is a
        // plain text replace, so matches inside strings and comments change too.
        document.replaceString(0, document.text.length, step.packages.entries.fold(document.text) { text, (old, new) -> text.replace("$old.", "$new.") })
        PsiDocumentManager.getInstance(project).commitDocument(document)
      }
    }
  }
}
