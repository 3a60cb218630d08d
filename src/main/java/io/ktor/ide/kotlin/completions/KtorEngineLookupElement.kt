/*
 * Completion item for a Ktor client engine. The base lookup element inserts the engine name along
 * with its imports and module dependency. If the engine has configuration text, the item then adds
 * it inside a block after the call, reformats the enclosing call and selects it.
 */
package io.ktor.ide.kotlin.completions

import com.intellij.buildsystem.model.unified.UnifiedDependency
import com.intellij.buildsystem.model.unified.UnifiedDependencyRepository
import com.intellij.codeInsight.completion.InsertionContext
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.util.parentOfType
import io.ktor.ide.KtorStarterBundle
import org.jetbrains.kotlin.idea.base.util.module
import org.jetbrains.kotlin.idea.core.moveCaret
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.psiUtil.endOffset
import org.jetbrains.kotlin.psi.psiUtil.startOffset

internal class KtorEngineLookupElement(
    file: KtFile,
    val engine: EngineDescriptor
) : KtorCompletionBaseLookupElement(
    file,
    engine.name,
    KtorStarterBundle.message("ktor.engine.description")
) {

    override val imports: List<String> = engine.imports
    /**
     * The list is empty when the file has no module. It is built lazily, so the Ktor version is
     * detected only when dependencies are read.
     */
    override val dependencies: List<UnifiedDependency> by lazy { listOfNotNull(file.module?.let(engine::unifiedDependency)) }
    override val repositories: List<UnifiedDependencyRepository> = emptyList()

    override val codeToAdd: String = engine.name

    override fun handleInsert(context: InsertionContext) {
        super.handleInsert(context)
        if (engine.configuration.isEmpty()) return

        val editor = context.editor
        // Applies the PSI changes pending from the base insertion and unblocks the document before
        // its text is edited directly.
        PsiDocumentManager.getInstance(file.project)
            .doPostponedOperationsAndUnblockDocument(editor.document)

        val currentOffset = editor.caretModel.offset
        val eolOffset = editor.caretModel.visualLineEnd
        val currentSuffix = editor.document.text.substring(currentOffset, eolOffset)

        // Any '{' between the caret and the visual line end counts as an existing block. In that
        // case only the bare configuration text is inserted, at the line end.
        val blockAlreadyExists = currentSuffix.contains('{')
        val textToInsert = if (blockAlreadyExists) {
            engine.configuration
        } else {
            "{\n${engine.configuration}\n}"
        }

        if (blockAlreadyExists) {
            editor.moveCaret(eolOffset)
        } else {
            // Without a block, the braced configuration is inserted one character before the line
            // end.
            editor.moveCaret(eolOffset - 1)
        }


        editor.document.insertString(editor.caretModel.offset, textToInsert)

        if (!blockAlreadyExists) {
            editor.caretModel.moveCaretRelatively(0, 1, false, false, true)
            editor.caretModel.moveToOffset(editor.caretModel.visualLineEnd)
        }

        // Commits so the PSI includes the inserted text before the call expression at the caret is
        // looked up. If no call is found, reformatting receives null and nothing is selected.
        context.commitDocument()
        val addedExpression = file.findElementAt(editor.caretModel.offset)?.parentOfType<KtCallExpression>()
        editor.reformatAfterInsertion(addedExpression, emptyList(), 0)

        if (addedExpression != null) {
            editor.selectionModel.setSelection(
                addedExpression.startOffset,
                addedExpression.endOffset
            )
        }
    }
}
