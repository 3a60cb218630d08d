package io.ktor.ide.kotlin.completions

import com.intellij.buildsystem.model.unified.UnifiedDependency
import com.intellij.buildsystem.model.unified.UnifiedDependencyRepository
import com.intellij.codeInsight.completion.InsertionContext
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtImportDirective

/**
 * A Ktor completion item: inserting it writes [codeToAdd] over the typed text, the templates
 * outside the module, the imports, and the dependencies and repositories into the build file.
 */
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

  override fun handleInsert(context: InsertionContext): Unit = TODO("completion: issue 8")
}

/** Re-formats the inserted element and the imports added with it. */
fun Editor.reformatAfterInsertion(element: PsiElement?, addedImports: List<KtImportDirective>, templatesOffset: Int): Unit =
  TODO("completion: issue 8")

internal class KtorEngineLookupElementDependenciesClosure2(private val file: KtFile, private val element: KtorEngineLookupElement) :
  () -> List<UnifiedDependency> {
  override fun invoke(): List<UnifiedDependency> = TODO("completion: issue 8")
}
