/*
 * Base for intentions that need both an editor and a file. The platform entry points return false,
 * or do nothing, when either one is null, and otherwise delegate to the non-null abstract pair.
 * The intention text is fixed when the object is built.
 */
package io.ktor.ide.actions

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

abstract class KtorElementBasedIntention(private val text: String) : IntentionAction {
  override fun getText(): String = text

  override fun isAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean =
    editor != null && file != null && isAvailable(editor, file)

  override fun invoke(project: Project, editor: Editor?, file: PsiFile?) {
    if (editor != null && file != null) invoke(editor, file)
  }

  abstract fun isAvailable(editor: Editor, file: PsiFile): Boolean

  abstract fun invoke(editor: Editor, file: PsiFile)
}
