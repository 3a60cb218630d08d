/*
 * Helpers behind test generation. They find or extract an Application module function around an
 * element, find the enclosing Application extension, and create the test class file from a
 * template. They also build the text of one test method for either the testing API used below
 * major version 2 or the one used from 2 on.
 */
package io.ktor.ide.actions.test

import com.intellij.ide.fileTemplates.FileTemplateDescriptor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDirectory
import com.intellij.psi.codeStyle.CodeStyleManager
import com.intellij.testIntegration.TestFramework
import io.ktor.ide.actions.test.module.ModuleMethodDescriptor
import io.ktor.ide.inspections.ExtractApplicationModuleDialog
import io.ktor.ide.isApplication
import io.ktor.ide.isApplicationExtension
import io.ktor.ide.isEmbeddedServerCall
import java.io.File
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.uast.UClass
import org.jetbrains.uast.UElement
import org.jetbrains.uast.UMethod
import org.jetbrains.uast.toUElement
import org.jetbrains.uast.withContainingElements

object TestActionsUtils {
  fun findOrCreateApplicationModuleExtension(uElement: UElement, dialog: ExtractApplicationModuleDialog): ModuleMethodDescriptor? =
    uElement.withContainingElements.firstNotNullOfOrNull { e ->
      val call = e.sourcePsi as? KtCallExpression
      // Walks outwards through the containing elements and the first match wins. A method whose
      // first parameter is an Application is used as is, while an embeddedServer call has its
      // lambda body extracted into a new module function.
      when {
        e is UMethod && e.parameters.firstOrNull()?.type.isApplication() -> ModuleMethodDescriptor.fromUMethod(e)
        call != null && isEmbeddedServerCall(call) -> extractModule(call, dialog)
        else -> null
      }
    }

  private fun extractModule(call: KtCallExpression, dialog: ExtractApplicationModuleDialog): ModuleMethodDescriptor? {
    // A call without a lambda argument yields null before any dialog is shown.
    val body = call.lambdaArguments.firstOrNull()?.getLambdaExpression()?.bodyExpression ?: return null
    // Cancelling the dialog leaves the file untouched.
    if (!dialog.showAndGet()) return null
    val file = call.containingFile as KtFile
    // The body text is captured before the next line overwrites its range.
    val text = body.text
    // Order matters: the body is replaced first and the new function is appended at the new end.
    // So embeddedServer(Netty) { routing { } } with the name module becomes embeddedServer(Netty)
    // { module() } plus fun Application.module() { routing { } }.
    file.document.replaceString(body.textRange.startOffset, body.textRange.endOffset, "${dialog.moduleName}()")
    file.document.insertString(file.document.text.length, "\nfun Application.${dialog.moduleName}() {\n$text\n}\n")
    // The whole file is reformatted so the appended function gets proper indentation.
    CodeStyleManager.getInstance(file.project).reformat(file)
    // The package is empty for a file in the default package, and createTestClassFromCodeTemplate
    // then adds no import.
    return ModuleMethodDescriptor(dialog.moduleName, file.packageFqName.asString())
  }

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
  ): UClass? {
    val fileName = "$testClassName.kt"
    // An existing file is reused as it is; the template is written only when the file is missing.
    if (targetDirectory.findFile(fileName) == null) {
      // The import is added only when the module function is in a named package other than the
      // test's, e.g. com.app.module imported into package com.app.test.
      val import = moduleMethod?.takeIf { it.packageName !in listOf("", dstPackage) }?.let { "import ${it.packageName}.${it.name}\n" }
      // The three placeholders are replaced as plain text; a template without text makes the !!
      // throw.
      val text = fileTemplateDescriptor.getText()!!.replace("\${PACKAGE_NAME}", dstPackage)
        .replace("\${IMPORTS}", import ?: "").replace("\${NAME}", testClassName)
      // For the default package, the text before the first blank line is dropped.
      File(targetDirectory.file, fileName).writeText(if (dstPackage.isEmpty()) text.substringAfter("\n\n") else text)
    }
    // Gives the top-level declaration named like the test class as a UClass, or null when there is
    // none.
    return (targetDirectory.findFile(fileName) as KtFile).declarations.firstOrNull { it.name == testClassName }.toUElement() as? UClass
  }

  fun createTestMethodText(
    framework: TestFramework,
    project: Project,
    methodName: String,
    requestPath: String,
    requestMethod: String,
    moduleMethod: ModuleMethodDescriptor?,
    ktorMajorVersion: Int,
  ): String {
    // The framework must be a KtorTestFramework, or the cast throws; its protocol chooses
    // WebSocket or HTTP.
    val webSocket = (framework as KtorTestFramework).protocol == KtorTestFramework.Protocol.WEB_SOCKET
    val module = moduleMethod?.let { "${it.name}()" }
    // Below major version 2, withTestApplication receives the module call in a lambda; from 2 on,
    // testApplication calls it inside application { }.
    val start = if (ktorMajorVersion < 2) "withTestApplication${module?.let { "({ $it })" } ?: ""} {"
    else "testApplication {${module?.let { "\napplication {\n$it\n}" } ?: ""}"
    // Old HTTP requests use HttpMethod names, e.g. GET gives HttpMethod.Get after lowercasing and
    // title-casing the first letter. From 2 on they become client.get, and WebSockets go through a
    // client with the WebSockets plugin installed.
    val request = when {
      ktorMajorVersion < 2 && webSocket -> "handleWebSocketConversation(\"$requestPath\") { incoming, outgoing ->"
      ktorMajorVersion < 2 -> "handleRequest(HttpMethod.${requestMethod.lowercase().replaceFirstChar(Char::titlecase)}, \"$requestPath\").apply {"
      webSocket -> "createClient { install(WebSockets) }.webSocket(\"$requestPath\") {"
      else -> "client.${requestMethod.lowercase()}(\"$requestPath\").apply {"
    }
    return "\n@Test\nfun $methodName() = $start\n$request\nTODO(\"Please write your test here\")\n}\n}\n"
  }
}
