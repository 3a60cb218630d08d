// Stand-in for the host IDE.
package com.intellij.psi.codeStyle

import com.intellij.openapi.project.Project
import com.intellij.psi.*

class CodeStyleManager(val project: Project) {
  // This only reindents lines by four spaces per open bracket, while the IDE formatter also
  // applies the project's code style, spacing and wrapping.
  fun reformatRange(file: PsiFile, startOffset: Int, endOffset: Int) {
    val document = file.document
    val text = document.text
    val start = text.lastIndexOf('\n', startOffset - 1) + 1
    val end = endOffset.coerceAtMost(text.length)
    fun String.depth() = count { it == '{' || it == '(' } - count { it == '}' || it == ')' }
    var depth = text.substring(0, start).depth()
    val lines = text.substring(start, end).split('\n').map { line ->
      val trimmed = line.trim()
      val closing = trimmed.takeWhile { it == '}' || it == ')' }.length
      (if (trimmed.isEmpty()) "" else "    ".repeat((depth - closing).coerceAtLeast(0)) + trimmed).also { depth += trimmed.depth() }
    }
    document.replaceString(start, end, lines.joinToString("\n"))
    PsiDocumentManager.getInstance(project).commitDocument(document)
  }

  fun reformat(file: PsiFile) = reformatRange(file, 0, Int.MAX_VALUE)

  companion object {
    fun getInstance(project: Project): CodeStyleManager = project.getService(CodeStyleManager::class.java)
  }
}
