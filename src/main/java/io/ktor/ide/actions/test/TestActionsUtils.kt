package io.ktor.ide.actions.test

import com.intellij.ide.fileTemplates.FileTemplateDescriptor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDirectory
import com.intellij.testIntegration.TestFramework
import io.ktor.ide.isApplicationExtension
import io.ktor.ide.actions.test.module.ModuleMethodDescriptor
import io.ktor.ide.inspections.ExtractApplicationModuleDialog
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.uast.UClass
import org.jetbrains.uast.UElement
import org.jetbrains.uast.withContainingElements

object TestActionsUtils {
  /** The application module around the element, extracted first from an `embeddedServer {}` lambda. */
  fun findOrCreateApplicationModuleExtension(uElement: UElement, dialog: ExtractApplicationModuleDialog): ModuleMethodDescriptor? =
    TODO("route tests: issue 6")

  /** The `Application` extension function around the element. */
  fun findKtorApplicationConfig(uElement: UElement): UElement? =
    uElement.withContainingElements.firstOrNull { (it.sourcePsi as? KtNamedFunction)?.let(::isApplicationExtension) == true }

  fun createTestClassFromCodeTemplate(
    testClassName: String,
    fileTemplateDescriptor: FileTemplateDescriptor,
    targetDirectory: PsiDirectory,
    srcPackage: String,
    dstPackage: String,
    moduleMethod: ModuleMethodDescriptor?,
    ktorMajorVersion: Int,
  ): UClass? = TODO("route tests: issue 6")

  fun createTestMethodText(
    framework: TestFramework,
    project: Project,
    methodName: String,
    requestPath: String,
    requestMethod: String,
    moduleMethod: ModuleMethodDescriptor?,
    ktorMajorVersion: Int,
  ): String = TODO("route tests: issue 6")
}
