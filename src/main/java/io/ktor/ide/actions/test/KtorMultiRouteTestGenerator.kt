/*
 * Generates one test per route the user picks. The dialog shows every mapping as a checked box
 * plus an editable test class name, by default the module name followed by Test.
 * generateRouteTests passes each selected route, with its rendered path and method, to the route
 * test action and counts the successes.
 */
package io.ktor.ide.actions.test

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.psi.PsiPackage
import io.ktor.ide.KtorUrlMapping
import io.ktor.ide.fullPresentation
import io.ktor.ide.actions.test.module.ModuleMethodDescriptor
import io.ktor.ide.actions.test.route.GenerateRouteTestAction
import io.ktor.ide.actions.test.route.routeTestName
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTextField

open class KtorMultiRouteTestDialog(project: Project, moduleName: String, val mappings: List<KtorUrlMapping>, srcPackage: PsiPackage?) : DialogWrapper(project) {
  private val classField = JTextField("${moduleName}Test")
  private val boxes = mappings.map { JCheckBox(it.toString(), true) }
  val testClassName: String get() = classField.text
  /**
   * Relies on boxes being built from mappings in the same order, so index i pairs each box with
   * its mapping.
   */
  val selectedMappings: List<KtorUrlMapping> get() = mappings.filterIndexed { i, _ -> boxes[i].isSelected }

  override fun createCenterPanel(): JComponent = JPanel().apply { add(classField); boxes.forEach(::add) }
}

abstract class KtorMultiRouteTestGenerator {
  abstract fun getRouteAction(): GenerateRouteTestAction
  abstract fun createDialog(project: Project, moduleName: String, mappings: List<KtorUrlMapping>, srcPackage: PsiPackage?): KtorMultiRouteTestDialog

  fun generateRouteTests(
    module: Module,
    editor: Editor,
    mappings: List<KtorUrlMapping>,
    className: String,
    srcPackage: PsiPackage?,
    moduleMethod: ModuleMethodDescriptor?,
  ): Int {
    // className becomes the dialog's moduleName, so Application gives a default test class of
    // ApplicationTest.
    val dialog = createDialog(module.project, className, mappings, srcPackage)
    // Cancelling the dialog generates nothing and reports zero.
    if (!dialog.showAndGet()) return 0
    // A null package becomes an empty name and is used as both the source and the destination
    // package.
    val pkg = srcPackage?.qualifiedName ?: ""
    // Only routes for which generateTestForRoute returns true are counted, and getRouteAction is
    // called again for each one.
    return dialog.selectedMappings.count {
      val (path, method) = it.path.fullPresentation to it.requestMethod.method
      getRouteAction().generateTestForRoute(dialog.testClassName, routeTestName(path, method), module, pkg, pkg, path, method, moduleMethod, true)
    }
  }
}
