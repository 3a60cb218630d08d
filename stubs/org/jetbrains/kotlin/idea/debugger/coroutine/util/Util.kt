// Stand-in for the host IDE.
package org.jetbrains.kotlin.idea.debugger.coroutine.util

import com.intellij.debugger.SourcePosition
import com.intellij.debugger.engine.DebugProcessImpl
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.sun.jdi.Location
import java.io.File

fun Location.findPosition(debugProcess: DebugProcessImpl): SourcePosition? {
  val line = lineNumber().takeIf { it > 0 } ?: return null
  val project = debugProcess.project
  // Looks only under src/main/kotlin and src/test/kotlin, unlike the IDE, which searches the
  // project's sources.
  val file = listOf("src/main/kotlin", "src/test/kotlin").map { File(File(project.basePath, it), sourcePath()) }.firstOrNull { it.isFile }
    ?: return null
  return PsiManager.getInstance(project).findFile(VirtualFile(file))?.let { SourcePosition(it, line - 1) }
}
