/*
 * A dialog that proposes an editable test name for a route and HTTP method; testName reads the
 * field's current text when it is queried.
 */
package io.ktor.ide.actions.test.route

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTextField

open class KtorRouteTestDialog(project: Project, val route: String, val methodName: String) : DialogWrapper(project) {
  private val nameField = JTextField(routeTestName(route, methodName))
  val testName: String get() = nameField.text

  override fun createCenterPanel(): JComponent = JPanel().apply { add(nameField) }
}

/**
 * Lowercases the method, splits the route on runs of non-word characters and capitalises each
 * piece. For example, GET with /users/{id} splits into "", users, id and "", which gives
 * testGetUsersId; the empty pieces add nothing.
 */
fun routeTestName(route: String, methodName: String): String =
  "test" + (listOf(methodName.lowercase()) + route.split(Regex("\\W+"))).joinToString("") { it.replaceFirstChar(Char::titlecase) }
