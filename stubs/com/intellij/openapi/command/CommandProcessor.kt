// Stand-in for the host IDE.
package com.intellij.openapi.command

import com.intellij.openapi.project.Project

class CommandProcessor {
  /**
   * Only runs the command and ignores the name and groupId, so no undo step is recorded, unlike
   * IntelliJ's command processor.
   */
  fun executeCommand(project: Project?, command: Runnable, name: String?, groupId: Any?) = command.run()

  companion object {
    private val instance = CommandProcessor()
    fun getInstance(): CommandProcessor = instance
  }
}
