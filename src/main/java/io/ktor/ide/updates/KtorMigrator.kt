/*
 * Migrates the modules of a project to a new Ktor version and reports progress as it goes. Each
 * step prepares an action for each module inside its own progress slice. The collected actions
 * then run together in one write action, with auto-add-imports switched off until they finish, and
 * the project is refreshed after that.
 */
package io.ktor.ide.updates

import com.intellij.openapi.application.writeAction
import com.intellij.openapi.externalSystem.autoimport.ProjectRefreshAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.platform.util.progress.durationStep
import io.ktor.ide.KtorStarterBundle
import io.ktor.ide.settings.KtorSettings
import io.ktor.ide.updates.migration.step.KtorMigrationStep
import io.ktor.ide.utils.KtorVersionModel

class KtorMigrator(
    private val project: Project,
    private val migrationSteps: List<KtorMigrationStep>,
    private val newKtorVersion: KtorVersionModel
) {
    /**
     * Switches auto-add-imports off now and returns a closure that restores the value read
     * beforehand.
     */
    private fun restorerAutoImport(): () -> Unit {
        val autoImportsSetting = KtorSettings.getInstance(project).autoAddImports
        KtorSettings.getInstance(project).autoAddImports = false

        return {
            KtorSettings.getInstance(project).autoAddImports = autoImportsSetting
        }
    }

    private fun getDurations(numOfModules: Int, numOfSteps: Int): Pair<Double, Double> {
        val totalSteps = (numOfModules * numOfSteps)

        // With zero modules or zero steps both shares are zero, which avoids dividing by zero; for
        // example, 2 modules and 3 steps give 0.5 and 1/6.
        return if (totalSteps == 0) 0.0 to 0.0 else {
            1.0 / numOfModules to 1.0 / totalSteps
        }
    }

    suspend fun startMigration(modulesWithKtor: List<Module>) {
        val (durationForModule, durationForStep) = getDurations(modulesWithKtor.size, migrationSteps.size)

        val actionsToRun = modulesWithKtor.flatMap { module ->
            durationStep(durationForModule, KtorStarterBundle.message("ktor.progress.text.migrating.module", module.name)) {
                migrationSteps.map { step ->
                    durationStep(durationForStep, step.name) {
                        step.prepare(module)
                    }
                }
            }
        }

        val restoreSettings = restorerAutoImport()

        try {
            // Runs the actions in module order, then step order.
            writeAction { actionsToRun.forEach { it() } }
        } finally {
            restoreSettings()
        }
        // Reached only if no action threw.
        ProjectRefreshAction.refreshProject(project)
    }
}
