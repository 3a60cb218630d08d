// Stand-in for the host IDE.
package com.intellij.codeInsight.actions

import com.intellij.openapi.project.Project
import com.intellij.psi.*
import com.intellij.psi.codeStyle.CodeStyleManager

class OptimizeImportsProcessor(private val project: Project, private val file: PsiFile) {
  /**
   * Only drops repeated import lines, unlike the IDE, which also removes unused imports.
   */
  fun run() {
    val document = file.document
    val seen = HashSet<String>()
    val lines = document.text.split('\n').filter { line -> !line.startsWith("import ") || seen.add(line.trim()) }
    document.replaceString(0, document.text.length, lines.joinToString("\n"))
    PsiDocumentManager.getInstance(project).commitDocument(document)
  }
}

class ReformatCodeProcessor(private val file: PsiFile, private val processChangedTextOnly: Boolean) {
  fun run() = CodeStyleManager.getInstance(file.project).reformat(file)
}
