// Stand-in for the host IDE.
package com.intellij.codeInsight.intention

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

/**
 * IntelliJ's IntentionAction also requires getFamilyName, which this interface leaves out.
 */
interface IntentionAction {
  fun getText(): String
  fun isAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean
  fun invoke(project: Project, editor: Editor?, file: PsiFile?)
}
