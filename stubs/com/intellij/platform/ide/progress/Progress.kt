// Stand-in for the host IDE.
package com.intellij.platform.ide.progress

import com.intellij.openapi.project.Project
import kotlinx.coroutines.*

fun <T> runWithModalProgressBlocking(project: Project, title: String, action: suspend CoroutineScope.() -> T): T {
  // This prints the title instead of showing a modal progress dialog.
  println("[progress] $title")
  return runBlocking { action() }
}
