package io.ktor.ide.actions.test

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.psi.PsiPackage
import io.ktor.ide.KtorUrlMapping
import io.ktor.ide.actions.test.module.ModuleMethodDescriptor
import io.ktor.ide.actions.test.route.GenerateRouteTestAction
import javax.swing.JComponent

/** Asks which routes get a test, in which class and package. */
open class KtorMultiRouteTestDialog(project: Project, moduleName: String, val mappings: List<KtorUrlMapping>, srcPackage: PsiPackage?) : DialogWrapper(project) {
  override fun createCenterPanel(): JComponent? = TODO("route tests: issue 6")
}

/** Generates the test of each chosen route through the route test action. */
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
  ): Int = TODO("route tests: issue 6")
}
