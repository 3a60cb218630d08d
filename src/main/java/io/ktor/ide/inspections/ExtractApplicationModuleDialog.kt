package io.ktor.ide.inspections

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import javax.swing.JComponent

/** Asks the name of the module function extracted from an `embeddedServer {}` lambda. */
open class ExtractApplicationModuleDialog(project: Project) : DialogWrapper(project) {
  override fun createCenterPanel(): JComponent? = TODO("route tests: issue 6")
}
