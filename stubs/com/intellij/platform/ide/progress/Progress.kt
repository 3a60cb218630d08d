// Stand-in for the host IDE, not the host itself.
package com.intellij.platform.ide.progress

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

/** Runs the work on the calling thread until it ends; the title is printed. */
fun <T> runWithModalProgressBlocking(project: Project, title: String, action: suspend CoroutineScope.() -> T): T {
  println("[progress] $title")
  return runBlocking { action() }
}
