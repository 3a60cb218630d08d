/*
 * A base completion item for Ktor code. On insertion it adds imports, replaces the typed text with
 * code, appends templates at the end of the file and reformats; it then adds build dependencies
 * and repositories to the file's module. Subclasses supply what to add and may override the start
 * and end offsets to widen the replaced range.
 */
package io.ktor.ide.kotlin.completions

import com.intellij.buildsystem.model.unified.UnifiedDependency
import com.intellij.buildsystem.model.unified.UnifiedDependencyRepository
import com.intellij.codeInsight.completion.InsertionContext
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.externalSystem.DependencyModifierService
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement
import com.intellij.psi.codeStyle.CodeStyleManager
import io.ktor.ide.plugins.add.fixImport
import org.jetbrains.kotlin.idea.base.util.module
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtImportDirective
import org.jetbrains.kotlin.psi.psiUtil.endOffset
import org.jetbrains.kotlin.psi.psiUtil.parentsWithSelf
import org.jetbrains.kotlin.psi.psiUtil.startOffset

abstract class KtorCompletionBaseLookupElement(
  val file: KtFile,
  override val lookupString: String,
  override val tailText: String?,
) : LookupElement() {
  abstract val codeToAdd: String?
  open val templatesToAdd: List<String> = emptyList()
  abstract val imports: List<String>
  abstract val dependencies: List<UnifiedDependency>
  abstract val repositories: List<UnifiedDependencyRepository>

  open fun calculateStartOffset(tailOffset: Int, text: String): Int = tailOffset - text.length

  open fun calculateEndOffset(tailOffset: Int, text: String): Int = tailOffset

  override fun handleInsert(context: InsertionContext) {
    val document = context.document
    // The length is captured before imports are added, so the tail offset can be shifted by
    // however many characters the imports inserted above it.
    val length = document.text.length
    val addedImports = mutableListOf<KtImportDirective>()
    imports.forEach { fixImport(file, it, context.project, addedImports) }
    // For example, a tail of 40 with imports adding 24 characters gives a tail of 64.
    val tail = context.tailOffset + document.text.length - length
    val start = calculateStartOffset(tail, lookupString)
    // The end is capped at the end of the tail's line, so an overridden end offset cannot reach
    // into later lines.
    val end = calculateEndOffset(tail, lookupString).coerceAtMost(document.getLineEndOffset(document.getLineNumber(tail)))
    // With no code to add, the text already in the range is kept, and only imports, templates and
    // dependencies change.
    val code = codeToAdd ?: document.text.substring(start, end)
    document.replaceString(start, end, code)
    // Templates start at the current end of the document, and each one is wrapped in newlines.
    val templatesOffset = document.text.length
    templatesToAdd.forEach { document.insertString(document.text.length, "\n$it\n") }
    context.commitDocument()
    context.editor.caretModel.moveToOffset(start + code.length)
    // Takes the innermost element at the start that covers all of the inserted code; that element
    // is the range reformatted.
    val element = file.findElementAt(start)?.parentsWithSelf?.firstOrNull { it.endOffset >= start + code.length }
    context.editor.reformatAfterInsertion(element, addedImports, templatesOffset)

    // A file outside any module gets no dependency or repository changes, but the text edits above
    // stay.
    val module = file.module ?: return
    val service = DependencyModifierService.getInstance(context.project)
    dependencies.forEach { service.addDependency(module, it) }
    repositories.forEach { service.addRepository(module, it) }
  }
}

/**
 * Reformats the template area, the inserted element and each added import. Nothing is reformatted
 * when no element was found.
 */
fun Editor.reformatAfterInsertion(element: PsiElement?, addedImports: List<KtImportDirective>, templatesOffset: Int) {
  val file = element?.containingFile ?: return
  val codeStyle = CodeStyleManager.getInstance(file.project)
  // templatesOffset is the document length before templates were appended, so when none were added
  // this range is empty.
  if (templatesOffset > 0) codeStyle.reformatRange(file, templatesOffset, document.text.length)
  codeStyle.reformatRange(file, element.startOffset, element.endOffset)
  addedImports.forEach { codeStyle.reformatRange(file, it.startOffset, it.endOffset) }
}
