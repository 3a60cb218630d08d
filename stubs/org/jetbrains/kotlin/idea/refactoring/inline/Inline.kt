// Stand-in for the host IDE.
package org.jetbrains.kotlin.idea.refactoring.inline

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.*
import com.intellij.psi.util.parentsWithSelf
import org.jetbrains.kotlin.psi.*

class KotlinInlineNamedFunctionHandler {
  // Only the call at the caret is replaced, and the body is pasted without substituting arguments
  // for parameters or removing the declaration. The IDE's inline refactoring does both.
  fun inlineKotlinFunction(project: Project, editor: Editor, function: KtNamedFunction) {
    val document = editor.document
    val file = PsiManager.getInstance(project).findFile(document.file ?: return) ?: return
    val call = listOf(0, 1).firstNotNullOfOrNull { i ->
      file.findElementAt(editor.caretModel.offset - i)?.parentsWithSelf?.firstOrNull { it is KtCallExpression && it.reference?.resolve() == function }
    } ?: return
    val body = function.bodyExpression?.text ?: return
    val start = call.textRange.startOffset
    val indent = " ".repeat(start - document.getLineStartOffset(document.getLineNumber(start)))
    val text = if (function.hasBlockBody) body.substring(1, body.length - 1).trimIndent() else body
    document.replaceString(start, call.textRange.endOffset, text.replace("\n", "\n$indent"))
    PsiDocumentManager.getInstance(project).commitDocument(document)
  }
}
