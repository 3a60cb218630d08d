/*
 * Migrates chosen modules to a newer Ktor version. tryPerformMigration takes the lowest current
 * Ktor version among eligible modules, fetches the latest migration description under modal
 * progress, builds the per-module steps and hands them to KtorMigrator after setting a local
 * history label. modulesAvailableForMigration and minKtorVersion share the eligibility check in
 * availableForMigration.
 */
package io.ktor.ide.updates

import com.intellij.history.LocalHistory
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.platform.util.progress.indeterminateStep
import io.ktor.ide.KtorStarterBundle
import io.ktor.ide.detectMaxKtorVersion
import io.ktor.ide.hasKtorLibrary
import io.ktor.ide.initializr.KtorGeneratorWebAPI
import io.ktor.ide.updates.migration.step.BuildDependencyService
import io.ktor.ide.updates.migration.step.getMigrationStepsForModule
import io.ktor.ide.utils.KtorVersionModel
import org.jetbrains.kotlin.idea.base.facet.isMultiPlatformModule

fun tryPerformMigration(
    project: Project,
    modulesForMigration: List<Module>,
    availableKtorVersion: KtorVersionModel,
) {
    // Returns silently when no module qualifies; for example, modules at 2.1 and 2.3 with 3.0
    // available give 2.1 as the starting version.
    val ktorVersion = minKtorVersion(modulesForMigration, availableKtorVersion) ?: return

    runWithModalProgressBlocking(
        project,
        KtorStarterBundle.message("ktor.migration.progress.title", availableKtorVersion)
    ) {
        val migration = indeterminateStep(KtorStarterBundle.message("ktor.progress.text.getting.latest.migration.for.ktor.server")) {
            KtorGeneratorWebAPI.getInstance().getLatestMigration()
        }

        // A null migration is reported as a network error and ends the task without changes.
        if (migration == null) {
            MigrationStatus.NETWORK_ERROR.report(project)
            return@runWithModalProgressBlocking
        }

        fusStatisticsForMigration(ktorVersion, availableKtorVersion) {
            val migrationStepForModule = getMigrationStepsForModule(
                migration,
                BuildDependencyService.forProject(project),
                availableKtorVersion,
                ktorVersion,
            )

            // The label is set before any step runs, marking the project state prior to migration
            // in local history.
            LocalHistory.getInstance().putSystemLabel(
                project,
                KtorStarterBundle.message("ktor.migration.started", availableKtorVersion)
            )

            val migrator = KtorMigrator(
                project,
                migrationStepForModule,
                availableKtorVersion
            )
            migrator.startMigration(modulesForMigration)
        }
    }
}

fun modulesAvailableForMigration(
    project: Project,
    maxKtorVersion: KtorVersionModel
): List<Module> {
    return ProjectUtil.getModules(project).filter { module ->
        module.availableForMigration(maxKtorVersion) != null
    }
}

private fun Module.availableForMigration(
    maxKtorVersion: KtorVersionModel
): KtorVersionModel? {
    val ktorVersion = detectMaxKtorVersion(this)

    // A module qualifies only when a version is detected, it has a Ktor library, that version is
    // below the target and it is not multiplatform.
    return if (ktorVersion != null
        && hasKtorLibrary(this)
        && ktorVersion < maxKtorVersion
        && !isMultiPlatformModule
    ) {
        ktorVersion
    } else null
}

private fun minKtorVersion(
    modules: List<Module>,
    maxKtorVersion: KtorVersionModel
): KtorVersionModel? {
    return modules.mapNotNull {
        it.availableForMigration(maxKtorVersion)
    }.minOrNull()
}
