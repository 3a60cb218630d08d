package io.ktor.ide.plugins.add

import com.intellij.buildsystem.model.unified.UnifiedDependency
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiType
import com.intellij.psi.util.parentOfType
import io.ktor.ide.detectMaxKtorVersion
import io.ktor.ide.initializr.KtorGeneratorWebAPI
import io.ktor.ide.initializr.json.KtorPluginDescriptor
import io.ktor.ide.isApplication
import io.ktor.ide.isEqualTo
import io.ktor.ide.utils.KtorVersionModel
import org.jetbrains.kotlin.idea.base.util.module
import org.jetbrains.kotlin.psi.KtBlockExpression
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtFunction
import org.jetbrains.kotlin.psi.KtFunctionLiteral
import org.jetbrains.kotlin.psi.KtImportDirective
import org.jetbrains.kotlin.psi.KtNameReferenceExpression
import org.jetbrains.kotlin.psi.KtValueArgumentList
import org.jetbrains.kotlin.psi.psiUtil.endOffset
import org.jetbrains.uast.ULambdaExpression
import org.jetbrains.uast.UMethod
import org.jetbrains.uast.kotlin.KotlinReceiverUParameter
import org.jetbrains.uast.toUElement

/** The Ktor plugins that the project generator lists. */
object KtorPluginsService {
  /** The newest Ktor version: the one the generator's latest migration leads to. */
  val maxAvailableKtorVersion: KtorVersionModel?
    get() = KtorGeneratorWebAPI.getInstance().getLatestMigration()?.version?.let(::KtorVersionModel)

  fun plugins(ktorVersion: KtorVersionModel?): List<KtorPluginDescriptor> =
    (ktorVersion ?: maxAvailableKtorVersion)?.let { KtorGeneratorWebAPI.getInstance().getPlugins(it.toString()) }.orEmpty()
}

/** The receiver type that the function or lambda around [element] gives. */
private fun receiverAround(element: PsiElement): PsiType? {
  val parameters = when (val function = element.parentOfType<KtFunction>()) {
    is KtFunctionLiteral -> (function.parent.toUElement() as? ULambdaExpression)?.parameters
    else -> (function.toUElement() as? UMethod)?.uastParameters
  }
  return (parameters?.firstOrNull() as? KotlinReceiverUParameter)?.type
}

/** The receiver type around the `install(...)` call whose argument holds the caret. */
private fun installReceiver(parameters: CompletionParameters): PsiType? {
  val call = parameters.position.parentOfType<KtValueArgumentList>()?.parent as? KtCallExpression
  return if (call?.calleeExpression?.text == "install") receiverAround(call) else null
}

/** A client plugin is one that brings a Ktor client library. */
private fun complete(parameters: CompletionParameters, result: CompletionResultSet, client: Boolean, statement: Boolean) {
  val file = parameters.originalFile as? KtFile ?: return
  val plugins = KtorPluginsService.plugins(file.module?.let(::detectMaxKtorVersion))
  for (plugin in plugins.filter { p -> p.dependencies.any { it.artifact.startsWith("ktor-client") } == client }) {
    result.addElement(
      if (statement) KtorPluginLookupElement(file, plugin, plugins, true, "install(${plugin.completionName})")
      else KtorPluginLookupElement(file, plugin, plugins)
    )
  }
}

/** The caret is on a statement that starts `install`. */
fun isInstallStatement(parameters: CompletionParameters): Boolean {
  val statement = parameters.position.parent as? KtNameReferenceExpression ?: return false
  return statement.parent is KtBlockExpression && statement.text.startsWith("install")
}

fun completeInstallStatement(parameters: CompletionParameters, result: CompletionResultSet) = complete(parameters, result, false, true)

/** The caret is in the argument of `install(...)` in a server module. */
fun isInsideServerInstall(parameters: CompletionParameters): Boolean = installReceiver(parameters).isApplication()

fun completeKtorServerPlugins(parameters: CompletionParameters, result: CompletionResultSet) = complete(parameters, result, false, false)

/** The caret is in the argument of `install(...)` in an `HttpClient { }` block. */
fun isInsideClientInstall(parameters: CompletionParameters): Boolean = installReceiver(parameters).isEqualTo("io.ktor.client.HttpClientConfig")

fun completeKtorClientPlugins(parameters: CompletionParameters, result: CompletionResultSet) = complete(parameters, result, true, false)

/** Adds the import to the file unless it is there; an added directive goes to [addedImports]. */
fun fixImport(file: KtFile, fqName: String, project: Project, addedImports: MutableList<KtImportDirective>) {
  fun imported() = file.importDirectives.firstOrNull { it.text.removePrefix("import").trim() == fqName }
  if (imported() != null) return
  val anchor = file.importDirectives.lastOrNull() ?: file.packageDirective
  val document = PsiDocumentManager.getInstance(project).getDocument(file)
  val text = when (anchor) {
    null -> "import $fqName\n\n"
    is KtImportDirective -> "\nimport $fqName"
    else -> "\n\nimport $fqName"
  }
  document.insertString(anchor?.endOffset ?: 0, text)
  PsiDocumentManager.getInstance(project).commitDocument(document)
  imported()?.let(addedImports::add)
}

internal class KtorPluginLookupElementDependenciesClosure2(private val file: KtFile, private val element: KtorPluginLookupElement) :
  () -> List<UnifiedDependency> {
  override fun invoke(): List<UnifiedDependency> {
    val module = file.module ?: return emptyList()
    return element.allRequiredPlugins.flatMap { it.dependencies }.distinct()
      .map { UnifiedDependency(it.group, it.artifact, element.evaluateVersion(module, it), "implementation") }
  }
}
