/*
 * A dialog asking for the name of an extracted application module, prefilled with "module";
 * moduleName reads whatever the field holds when queried.
 */
package io.ktor.ide.inspections

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTextField

open class ExtractApplicationModuleDialog(project: Project) : DialogWrapper(project) {
  private val nameField = JTextField("module")
  val moduleName: String get() = nameField.text

  override fun createCenterPanel(): JComponent = JPanel().apply { add(nameField) }
}
