/*
 * Asks the user to confirm migrating modules to the newest Ktor version reported by the generator
 * service; it lists the affected module names and runs the migration on OK.
 */
package io.ktor.ide.updates

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.Messages
import io.ktor.ide.KtorStarterBundle
import io.ktor.ide.plugins.add.KtorPluginsService
import io.ktor.ide.utils.KtorVersionModel
import javax.swing.JComponent
import javax.swing.JLabel

class KtorMigrationDialog(project: Project, val newKtorVersion: KtorVersionModel) : DialogWrapper(project) {
  private val migrationProject = project
  /**
   * Computed once at construction; the dialog shows exactly this list and migrates exactly this
   * list.
   */
  private val modules = modulesAvailableForMigration(project, newKtorVersion)

  override fun createCenterPanel(): JComponent = JLabel(modules.joinToString { it.name })

  override fun doOKAction() {
    // The dialog closes before the migration runs.
    super.doOKAction()
    tryPerformMigration(migrationProject, modules, newKtorVersion)
  }

  companion object {
    /**
     * Reports a network error when no version could be fetched. It returns null without any
     * message when no module needs migrating.
     */
    fun of(project: Project): KtorMigrationDialog? {
      val version = KtorPluginsService.maxAvailableKtorVersion
      if (version == null) {
        MigrationStatus.NETWORK_ERROR.report(project)
        return null
      }
      return KtorMigrationDialog(project, version).takeIf { it.modules.isNotEmpty() }
    }
  }
}

enum class MigrationStatus {
  NETWORK_ERROR;

  fun report(project: Project) =
    Messages.showErrorDialog(project, KtorStarterBundle.message("ktor.migration.${name.lowercase()}"), KtorStarterBundle.message("action.MigrateKtorAction.text"))
}

/**
 * Runs the migration block inline.
 */
inline fun fusStatisticsForMigration(from: KtorVersionModel, to: KtorVersionModel, migration: () -> Unit) {
  migration()
}
