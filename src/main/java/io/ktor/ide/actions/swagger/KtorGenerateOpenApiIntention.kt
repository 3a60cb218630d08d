/*
 * Offers an editor intention that generates an OpenAPI document for the module of the current
 * file, with generation and notifications handled by KtorGenerateOpenApiAction. The intention is
 * available only when three things hold: the module has the Ktor library, an OpenAPI file already
 * exists for it, and the caret sits inside an embedded-server call or an application extension
 * function. Both caret checks gather the same elements: the elements on either side of the caret
 * up to their common parent, then the common parent's own chain. Each gathered element's Kotlin
 * parent chain is then searched for a matching node.
 */
package io.ktor.ide.actions.swagger

import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.parentsWithSelf
import io.ktor.ide.KtorStarterBundle
import io.ktor.ide.actions.KtorElementBasedIntention
import io.ktor.ide.hasKtorLibrary
import io.ktor.ide.isApplicationExtension
import io.ktor.ide.isEmbeddedServerCall
import org.jetbrains.kotlin.idea.base.util.module
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.psiUtil.parentsWithSelf as ktParentsWithSelf

class KtorGenerateOpenApiIntention : KtorElementBasedIntention(
    KtorStarterBundle.message("ktor.generate.openapi.intention")
) {

    /**
     * The module checks run before the caret searches, which walk the PSI tree, so a file with no
     * module or no Ktor library never reaches them.
     */
    override fun isAvailable(editor: Editor, file: PsiFile): Boolean {
        val module = file.module ?: return false
        return hasKtorLibrary(module) &&
                KtorGenerateOpenApiAction.openApiFileExists(module) &&
                (insideEmbeddedServerCall(editor, file) || insideApplicationModuleCall(editor, file))
    }

    /**
     * With no module this returns without doing anything.
     */
    override fun invoke(editor: Editor, file: PsiFile) {
        val module = file.module ?: return
        KtorGenerateOpenApiAction.generateOpenApiAndShowNotifications(module)
    }

    private fun insideEmbeddedServerCall(editor: Editor?, file: PsiFile): Boolean {
        val offset = editor?.caretModel?.offset ?: return false
        // Elements on both sides of the caret, up to their common parent, then the common parent's chain
        val elementAtCaret = file.findElementAt(offset)
        // At offset 0 this asks for offset -1, which yields null, and then only elementAtCaret's chain is
        // checked.
        val elementBeforeCaret = file.findElementAt(offset - 1)

        // A common parent is computed only when both neighbours exist. Otherwise it stays null, so
        // the takeWhile calls below never stop early and the full chain of the found element is
        // kept.
        val sharedParent = if (elementAtCaret == null || elementBeforeCaret == null) null else PsiTreeUtil.findCommonParent(elementAtCaret, elementBeforeCaret)

        var elementsToCheck: Sequence<PsiElement> = emptySequence()
        if (elementAtCaret != null) elementsToCheck += elementAtCaret.parentsWithSelf.takeWhile { it != sharedParent }
        if (elementBeforeCaret != null) elementsToCheck += elementBeforeCaret.parentsWithSelf.takeWhile { it != sharedParent }
        // When the common parent is the file itself, nothing above the two side chains is added.
        if (sharedParent != null && sharedParent !is PsiFile) elementsToCheck += sharedParent.parentsWithSelf

        // Each gathered element walks its Kotlin ancestors again, so overlapping chains are tested
        // more than once. any() returns as soon as one embedded-server call is found.
        return elementsToCheck.any { component ->
            component.ktParentsWithSelf.any {
                it is KtCallExpression && isEmbeddedServerCall(it)
            }
        }
    }

    /**
     * Differs from insideEmbeddedServerCall only in the test. Here an enclosing named function
     * must be an application extension, not a call expression.
     */
    private fun insideApplicationModuleCall(editor: Editor?, file: PsiFile): Boolean {
        val offset = editor?.caretModel?.offset ?: return false
        // Elements on both sides of the caret, up to their common parent, then the common parent's chain
        val elementAtCaret = file.findElementAt(offset)
        // Same caret-neighbour lookup as in insideEmbeddedServerCall; at offset 0 only elementAtCaret
        // contributes.
        val elementBeforeCaret = file.findElementAt(offset - 1)

        val sharedParent = if (elementAtCaret == null || elementBeforeCaret == null) null else PsiTreeUtil.findCommonParent(elementAtCaret, elementBeforeCaret)

        var elementsToCheck: Sequence<PsiElement> = emptySequence()
        if (elementAtCaret != null) elementsToCheck += elementAtCaret.parentsWithSelf.takeWhile { it != sharedParent }
        if (elementBeforeCaret != null) elementsToCheck += elementBeforeCaret.parentsWithSelf.takeWhile { it != sharedParent }
        if (sharedParent != null && sharedParent !is PsiFile) elementsToCheck += sharedParent.parentsWithSelf

        return elementsToCheck.any { component ->
            component.ktParentsWithSelf.any {
                // A caret anywhere inside such a function, including nested lambdas, matches
                // because every ancestor is tested.
                it is KtNamedFunction && isApplicationExtension(it)
            }
        }
    }
}
