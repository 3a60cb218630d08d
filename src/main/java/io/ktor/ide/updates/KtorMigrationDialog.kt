package io.ktor.ide.updates

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.Messages
import io.ktor.ide.KtorStarterBundle
import io.ktor.ide.plugins.add.KtorPluginsService
import io.ktor.ide.utils.KtorVersionModel
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JPanel

/** Lists the modules older than the newest Ktor version; OK migrates them. */
class KtorMigrationDialog(project: Project, val newKtorVersion: KtorVersionModel) : DialogWrapper(project) {
  private val migrationProject = project
  private val modules = modulesAvailableForMigration(project, newKtorVersion).associateWith { JCheckBox(it.name, true) }

  init {
    title = KtorStarterBundle.message("action.MigrateKtorAction.text")
    init()
  }

  override fun createCenterPanel(): JComponent = JPanel().apply { modules.values.forEach(::add) }

  override fun doOKAction() {
    super.doOKAction()
    tryPerformMigration(migrationProject, modules.filterValues { it.isSelected }.keys.toList(), newKtorVersion)
  }

  companion object {
    /** None when no module is older than the newest version, or when that version can't be had. */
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

/** The outcome of a migration, told to the user. */
enum class MigrationStatus(private val messageKey: String) {
  NETWORK_ERROR("ktor.migration.network.error");

  fun report(project: Project) {
    Messages.showErrorDialog(project, KtorStarterBundle.message(messageKey), KtorStarterBundle.message("action.MigrateKtorAction.text"))
  }
}

inline fun fusStatisticsForMigration(from: KtorVersionModel, to: KtorVersionModel, migration: () -> Unit) {
  migration()
}

/** Applies the prepared migration actions. */
class KtorMigratorStartMigrationClosure2(private val migrator: KtorMigrator, private val actions: List<() -> Unit>) : () -> Unit {
  override fun invoke() = actions.forEach { it() }
}
