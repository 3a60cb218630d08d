/*
 * An intention that offers to generate tests for all routes declared in the application method at
 * the caret. Subclasses decide what counts as that method, how its module function is found and
 * how its routes are collected. invoke wires these into an anonymous KtorMultiRouteTestGenerator
 * and logs a usage event once at least one test was created.
 */
package io.ktor.ide.actions.test

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.psi.JavaDirectoryService
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiPackage
import io.ktor.ide.KtorFusCollectors
import io.ktor.ide.KtorUrlMapping
import io.ktor.ide.actions.KtorElementBasedIntention
import io.ktor.ide.actions.test.module.ModuleMethodDescriptor
import io.ktor.ide.inspections.ExtractApplicationModuleDialog
import org.jetbrains.uast.UElement
import org.jetbrains.uast.UMethod

abstract class KtorMultiRouteTestIntention(
  text: String,
  val generationTarget: TestGenerationTarget,
) : KtorElementBasedIntention(text) {
  abstract fun getApplicationMethod(psiElement: PsiElement): UMethod?
  abstract fun findModuleFunction(uMethod: UMethod): ModuleMethodDescriptor?
  abstract fun collectUrlMappings(uElement: UElement?): List<KtorUrlMapping>
  abstract fun createExtractMethodDialog(project: Project): ExtractApplicationModuleDialog
  abstract fun createMultiRouteTestDialog(project: Project, moduleName: String, mappings: List<KtorUrlMapping>, srcPackage: PsiPackage?): KtorMultiRouteTestDialog

  /**
   * The caret offset is mapped to the leaf element there and then to its application method; no
   * leaf, or no method from getApplicationMethod, gives null.
   */
  private fun methodAtCaret(editor: Editor, file: PsiFile) = file.findElementAt(editor.caretModel.offset)?.let(::getApplicationMethod)

  /**
   * Offered only when that method yields at least one route mapping.
   */
  override fun isAvailable(editor: Editor, file: PsiFile): Boolean =
    methodAtCaret(editor, file)?.let { collectUrlMappings(it).isNotEmpty() } == true

  override fun invoke(editor: Editor, file: PsiFile) {
    val method = methodAtCaret(editor, file) ?: return
    // A file outside any module ends the action without a message.
    val module = ModuleUtilCore.findModuleForPsiElement(file) ?: return
    // May be null, which the generator turns into an empty package name.
    val srcPackage = JavaDirectoryService.getInstance().getPackage(file.containingDirectory)
    val generator = object : KtorMultiRouteTestGenerator() {
      // A new KtorGenerateRouteTestAction is made for every selected route.
      override fun getRouteAction() = KtorGenerateRouteTestAction()

      override fun createDialog(project: Project, moduleName: String, mappings: List<KtorUrlMapping>, srcPackage: PsiPackage?) =
        createMultiRouteTestDialog(project, moduleName, mappings, srcPackage)
    }
    // The file name without its extension is offered as the module name, so Application.kt
    // suggests ApplicationTest, and the module function passed on may be null.
    val count = generator.generateRouteTests(module, editor, collectUrlMappings(method), file.virtualFile.nameWithoutExtension, srcPackage, findModuleFunction(method))
    // Logged only when at least one test was created, with the target taken from the concrete
    // subclass.
    if (count > 0) KtorFusCollectors.KTOR_FUS_EVENT_TEST_GENERATED.log(TestGenerationSource.INTENTION, generationTarget)
  }
}
