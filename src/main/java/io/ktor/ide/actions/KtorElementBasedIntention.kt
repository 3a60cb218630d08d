package io.ktor.ide.actions

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

/**
 * An intention decided by the elements around the caret: offered only with an editor and a file.
 */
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

/**
 * Walking up from the element at the caret: true until the common parent of the caret's two
 * neighbours is reached, so the walk stops below it.
 */
open class KtorElementBasedIntentionIterateOverElementsClosure(private val commonParent: PsiElement?) : (PsiElement) -> Boolean {
  override fun invoke(element: PsiElement): Boolean = element != commonParent
}

/** The same bound for the walk up from the element before the caret. */
class KtorElementBasedIntentionIterateOverElementsClosure2(commonParent: PsiElement?) :
  KtorElementBasedIntentionIterateOverElementsClosure(commonParent)
