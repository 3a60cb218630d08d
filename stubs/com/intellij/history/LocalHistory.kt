// Stand-in for the host IDE.
package com.intellij.history

import com.intellij.openapi.project.Project

class LocalHistory {
  val labels = mutableListOf<String>()
  /**
   * Only adds the name to an in-memory list and ignores the project, and unlike IntelliJ it
   * returns no Label.
   */
  fun putSystemLabel(project: Project, name: String) { labels += name }

  companion object {
    private val instance = LocalHistory()
    fun getInstance(): LocalHistory = instance
  }
}
