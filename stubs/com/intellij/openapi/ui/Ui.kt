// Stand-in for the host IDE, not the host itself.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import javax.swing.Icon

/** Dialogs answer OK at once; the question is printed for the user to see. */
object Messages {
  const val OK = 0
  const val CANCEL = 2

  fun getQuestionIcon(): Icon? = null
  fun getInformationIcon(): Icon? = null

  fun showOkCancelDialog(project: Project?, message: String, title: String, icon: Icon?): Int {
    println("[dialog] $title: $message -> OK")
    return OK
  }
}

/** A modal dialog: the stand-in shows none and answers OK with the dialog's defaults. */
abstract class DialogWrapper(val project: Project?) {
  var title: String = ""
  var isOK = false
    private set

  protected open fun init() {}
  protected abstract fun createCenterPanel(): javax.swing.JComponent?

  fun showAndGet(): Boolean {
    createCenterPanel()
    isOK = true
    return true
  }

  fun show() { showAndGet() }
}
