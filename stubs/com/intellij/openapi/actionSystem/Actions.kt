// Stand-in for the host IDE.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project

enum class ActionUpdateThread { BGT, EDT }

class Presentation(var text: String?) {
  var isVisible = true
    private set
  var isEnabled = true
    private set

  fun setVisible(visible: Boolean) { isVisible = visible }
  fun setEnabled(enabled: Boolean) { isEnabled = enabled }
  fun setEnabledAndVisible(value: Boolean) { isVisible = value; isEnabled = value }
}

fun interface DataContext {
  fun getData(dataId: String): Any?
}

class DataKey<T>(val name: String) {
  @Suppress("UNCHECKED_CAST")
  fun getData(dataContext: DataContext): T? = dataContext.getData(name) as T?
}

object CommonDataKeys {
  val PROJECT = DataKey<Project>("project")
}

/**
 * Holds only a data context and a presentation, whereas IntelliJ's event also carries the place,
 * the input event and the action manager.
 */
class AnActionEvent(val dataContext: DataContext, val presentation: Presentation)

abstract class AnAction(text: String?) {
  val templatePresentation = Presentation(text)
  open fun getActionUpdateThread() = ActionUpdateThread.BGT
  open fun update(event: AnActionEvent) {}
  abstract fun actionPerformed(event: AnActionEvent)
}
