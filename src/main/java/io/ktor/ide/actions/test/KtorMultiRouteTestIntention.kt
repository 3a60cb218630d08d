package io.ktor.ide.actions.test

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiPackage
import io.ktor.ide.KtorUrlMapping
import io.ktor.ide.actions.KtorElementBasedIntention
import io.ktor.ide.actions.test.module.ModuleMethodDescriptor
import io.ktor.ide.inspections.ExtractApplicationModuleDialog
import org.jetbrains.uast.UElement
import org.jetbrains.uast.UMethod

/** Creates a test for each route of the function at the caret. */
abstract class KtorMultiRouteTestIntention(
  text: String,
  val generationTarget: TestGenerationTarget,
) : KtorElementBasedIntention(text) {
  abstract fun getApplicationMethod(psiElement: PsiElement): UMethod?
  abstract fun findModuleFunction(uMethod: UMethod): ModuleMethodDescriptor?
  abstract fun collectUrlMappings(uElement: UElement?): List<KtorUrlMapping>
  abstract fun createExtractMethodDialog(project: Project): ExtractApplicationModuleDialog
  abstract fun createMultiRouteTestDialog(project: Project, moduleName: String, mappings: List<KtorUrlMapping>, srcPackage: PsiPackage?): KtorMultiRouteTestDialog

  override fun isAvailable(editor: Editor, file: PsiFile): Boolean = TODO("route tests: issue 6")

  override fun invoke(editor: Editor, file: PsiFile): Unit = TODO("route tests: issue 6")
}
