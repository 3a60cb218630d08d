// Stand-in for the host IDE, not the host itself.
package org.jetbrains.kotlin.idea.refactoring.inline

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import org.jetbrains.kotlin.psi.KtNamedFunction

class KotlinInlineNamedFunctionHandler {
  fun inlineKotlinFunction(project: Project, editor: Editor, function: KtNamedFunction): Unit = TODO("inline refactoring: issue 7")
}
