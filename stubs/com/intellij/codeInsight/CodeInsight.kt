// Stand-in for the host IDE, not the host itself.
package com.intellij.codeInsight

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

/** The host's messages are not here: a key stands for its text. */
object CodeInsightBundle {
  fun message(key: String, vararg params: Any): String = key
}

object CodeInsightUtil {
  /** Opens an editor on the file with the caret after the element's first `{`. */
  fun positionCursorAtLBrace(project: Project, file: PsiFile, element: PsiElement): Editor? {
    val editor = Editor(file.document, project)
    val brace = element.text.indexOf('{')
    editor.caretModel.moveToOffset(element.textRange.startOffset + brace + 1)
    return editor
  }
}
