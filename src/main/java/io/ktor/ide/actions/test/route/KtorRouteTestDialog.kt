package io.ktor.ide.actions.test.route

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import javax.swing.JComponent

/** Asks the name of the test of one route. */
open class KtorRouteTestDialog(project: Project, val route: String, val methodName: String) : DialogWrapper(project) {
  val testName: String get() = TODO("route tests: issue 6")

  override fun createCenterPanel(): JComponent? = TODO("route tests: issue 6")
}
