// Stand-in for the host IDE.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import javax.swing.Icon

object Messages {
  const val OK = 0
  fun getQuestionIcon(): Icon? = null
  fun showOkCancelDialog(project: Project?, message: String, title: String, icon: Icon?): Int = OK.also { println("[dialog] $title: $message -> OK") }
  fun showInfoMessage(project: Project?, message: String, title: String) = println("[info] $title: $message")
  fun showErrorDialog(project: Project?, message: String, title: String) = println("[error] $title: $message")
}

abstract class DialogWrapper(val project: Project?) {
  protected abstract fun createCenterPanel(): javax.swing.JComponent?
  protected open fun doOKAction() {}

  /**
   * This accepts at once without showing anything, while a real dialog waits for the user, who may
   * cancel.
   */
  fun showAndGet(): Boolean {
    createCenterPanel()
    doOKAction()
    return true
  }

  fun show() { showAndGet() }
}
