package io.ktor.ide.updates

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import io.ktor.ide.utils.KtorVersionModel
import javax.swing.JComponent

/** Lists the modules older than the newest Ktor version; OK migrates them. */
class KtorMigrationDialog(project: Project, val newKtorVersion: KtorVersionModel) : DialogWrapper(project) {
  override fun createCenterPanel(): JComponent? = TODO("migration: issue 9")

  companion object {
    fun of(project: Project): KtorMigrationDialog? = TODO("migration: issue 9")
  }
}

/** The outcome of a migration, told to the user. */
enum class MigrationStatus {
  NETWORK_ERROR;

  fun report(project: Project): Unit = TODO("migration: issue 9")
}

inline fun fusStatisticsForMigration(from: KtorVersionModel, to: KtorVersionModel, migration: () -> Unit) {
  migration()
}

/** Applies the prepared migration actions. */
class KtorMigratorStartMigrationClosure2(private val migrator: KtorMigrator, private val actions: List<() -> Unit>) : () -> Unit {
  override fun invoke() = actions.forEach { it() }
}
