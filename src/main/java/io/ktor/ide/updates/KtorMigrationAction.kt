/*
 * A settings-entry-point action that opens the Ktor migration dialog for the current project:
 * update decides visibility on a background thread, and actionPerformed builds and shows the
 * dialog.
 */
package io.ktor.ide.updates

import com.intellij.ide.actions.SettingsEntryPointAction
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import io.ktor.ide.KtorStarterBundle
import io.ktor.ide.hasKtorLibrary

class KtorMigrationAction(
    title: String,
) : SettingsEntryPointAction.UpdateAction(title) {
    constructor() : this(KtorStarterBundle.message("action.MigrateKtorAction.text"))

    override fun getActionUpdateThread() = ActionUpdateThread.BGT

    override fun update(event: AnActionEvent) {
        val presentation = event.presentation
        val dataContext = event.dataContext
        val project = CommonDataKeys.PROJECT.getData(dataContext)
        if (project == null) {
            presentation.setEnabledAndVisible(false)
            return
        }
        // Shown only when the project has a Ktor library, yet left enabled whenever a project
        // exists.
        presentation.setVisible(hasKtorLibrary(project))
        presentation.setEnabled(true)
    }

    override fun actionPerformed(event: AnActionEvent) {
        val dataContext = event.dataContext
        val project = CommonDataKeys.PROJECT.getData(dataContext)
        if (project == null) return

        // When of returns null, no dialog is shown.
        KtorMigrationDialog.of(project)?.show()
    }
}
