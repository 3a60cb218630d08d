/*
 * Offers an intention that inlines a call to a custom routing extension function at the caret.
 * isAvailable and invoke both find that call through findRouteExtension. It collects PSI ancestors
 * around the caret and picks the first enclosing call whose receiver inherits a route type and
 * whose name is not in ALL_ROUTING_METHODS. invoke then resolves that call to its named Kotlin
 * function and passes it to the Kotlin inline-function refactoring.
 */
package io.ktor.ide.actions.routes

import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.parentsWithSelf
import io.ktor.ide.ALL_ROUTING_METHODS
import io.ktor.ide.actions.KtorElementBasedIntention
import io.ktor.ide.hasKtorLibrary
import io.ktor.ide.inheritsRoute
import io.ktor.ide.utils.resolveToCalledDeclaration
import org.jetbrains.kotlin.idea.refactoring.inline.KotlinInlineNamedFunctionHandler
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.utils.addToStdlib.firstIsInstanceOrNull
import org.jetbrains.uast.UCallExpression
import org.jetbrains.uast.toUElement
import org.jetbrains.uast.withContainingElements

class KtorInlineRouteIntention : KtorElementBasedIntention(INLINE_ROUTE) {
    override fun isAvailable(editor: Editor, file: PsiFile): Boolean {
        val project = file.project
        // The project-level library check runs first, so projects without Ktor never reach the PSI
        // walk.
        if (!project.hasKtorLibrary()) return false
        return findRouteExtension(editor, file) != null
    }

    private fun findRouteExtension(editor: Editor, file: PsiFile): UCallExpression? {
        val offset = editor.caretModel.offset
        val elementAtCaret = file.findElementAt(offset)
        // Also looks at the element just before the caret, so a caret placed right after an
        // identifier still finds its call.
        val elementBeforeCaret = file.findElementAt(offset - 1)

        val commonParent = if (elementAtCaret != null && elementBeforeCaret != null)
            PsiTreeUtil.findCommonParent(
                elementAtCaret, elementBeforeCaret
            )
        else null

        var elements: Sequence<PsiElement> = emptySequence()

        // Walk up from each leaf until the common parent is reached, then continue from the common parent itself
        if (elementAtCaret != null) {
            elements = elements.plus(
                elementAtCaret.parentsWithSelf.takeWhile { it != commonParent }
            )
        }
        if (elementBeforeCaret != null) {
            elements = elements.plus(
                elementBeforeCaret.parentsWithSelf.takeWhile { it != commonParent }
            )
        }

        // A common parent that is the whole file is not added, so the search never continues from
        // the file element itself.
        if (commonParent != null && commonParent !is PsiFile) {
            elements = elements.plus(commonParent.parentsWithSelf)
        }

        // Each candidate is converted to UAST and its nearest enclosing call is tested. The first
        // one that passes wins, in the order the ancestors were collected.
        return elements.firstNotNullOfOrNull {
            it.toUElement()?.withContainingElements?.firstIsInstanceOrNull<UCallExpression>()?.takeIf { uCall ->
                uCall.receiverType.inheritsRoute() && uCall.methodName !in ALL_ROUTING_METHODS
            }
        }
    }

    override fun invoke(editor: Editor, file: PsiFile) {
        val callExpr = findRouteExtension(editor, file)?.sourcePsi as? KtCallExpression ?: return
        // If the call resolves to anything other than a KtNamedFunction, the intention does
        // nothing.
        val declaration = callExpr.resolveToCalledDeclaration() as? KtNamedFunction ?: return

        val handler = KotlinInlineNamedFunctionHandler()
        handler.inlineKotlinFunction(file.project, editor, declaration)
    }
}
