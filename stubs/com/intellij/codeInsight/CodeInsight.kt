// Stand-in for the host IDE.
package com.intellij.codeInsight

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.*

object CodeInsightBundle {
  // Returns the key and ignores params, unlike the IDE's localized lookup.
  fun message(key: String, vararg params: Any): String = key
}

object CodeInsightUtil {
  fun positionCursorAtLBrace(project: Project, file: PsiFile, element: PsiElement): Editor? {
    val editor = Editor(file.document, project)
    val brace = element.text.indexOf('{')
    editor.caretModel.moveToOffset(element.textRange.startOffset + brace + 1)
    return editor
  }
}
