// Stand-in for the host IDE.
package com.intellij.openapi.application

class Application {
  /**
   * Runs the action at once on the calling thread and takes no write lock, unlike IntelliJ;
   * writeAction below does the same.
   */
  fun runWriteAction(action: () -> Unit) = action()
}

object ApplicationManager {
  private val application = Application()
  fun getApplication(): Application = application
}

suspend fun <T> writeAction(action: () -> T): T = action()
