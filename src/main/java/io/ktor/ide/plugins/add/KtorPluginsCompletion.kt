/*
 * Offers Ktor plugin completions in three places: bare install statements in a block, the argument
 * of install inside an Application extension function, and install inside an HttpClient
 * configuration lambda. Plugins come from the generator service for the module's detected Ktor
 * version and are split into client or server plugins by their dependency artifacts. fixImport
 * adds any imports that inserted code still lacks.
 */
package io.ktor.ide.plugins.add

import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.util.parentOfType
import io.ktor.ide.detectMaxKtorVersion
import io.ktor.ide.initializr.KtorGeneratorWebAPI
import io.ktor.ide.initializr.json.KtorPluginDescriptor
import io.ktor.ide.isApplicationExtension
import io.ktor.ide.utils.KtorVersionModel
import org.jetbrains.kotlin.idea.base.util.module
import org.jetbrains.kotlin.psi.KtBlockExpression
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtFunction
import org.jetbrains.kotlin.psi.KtImportDirective
import org.jetbrains.kotlin.psi.KtNameReferenceExpression
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.KtValueArgumentList
import org.jetbrains.kotlin.psi.psiUtil.endOffset

object KtorPluginsService {
  val maxAvailableKtorVersion: KtorVersionModel?
    get() = KtorGeneratorWebAPI.getInstance().getLatestMigration()?.version?.let(::KtorVersionModel)

  fun plugins(ktorVersion: KtorVersionModel?): List<KtorPluginDescriptor> =
    ktorVersion?.let { KtorGeneratorWebAPI.getInstance().getPlugins(it.toString()) }.orEmpty()
}

private fun installContext(parameters: CompletionParameters): KtFunction? {
  // Applies only when the caret is inside the argument list of a call whose callee text is
  // install; it then returns the function that encloses that call.
  val call = parameters.position.parentOfType<KtValueArgumentList>()?.parent as? KtCallExpression
  return if (call?.calleeExpression?.text == "install") call.parentOfType<KtFunction>() else null
}

private fun complete(parameters: CompletionParameters, result: CompletionResultSet, client: Boolean, statement: Boolean) {
  val file = parameters.originalFile as? KtFile ?: return
  val plugins = KtorPluginsService.plugins(file.module?.let(::detectMaxKtorVersion))
  // A plugin counts as a client plugin when any dependency artifact starts with ktor-client. For
  // example, one depending on ktor-client-logging appears only for client installs, and one with
  // no dependencies appears only for server installs.
  for (plugin in plugins.filter { p -> p.dependencies.any { it.artifact.startsWith("ktor-client") } == client }) {
    // Statement items use install(Name) as their lookup string. Every item also receives the full
    // plugin list.
    result.addElement(
      if (statement) KtorPluginLookupElement(file, plugin, plugins, true, "install(${plugin.completionName})")
      else KtorPluginLookupElement(file, plugin, plugins)
    )
  }
}

fun isInstallStatement(parameters: CompletionParameters): Boolean {
  // True only for a name reference that sits directly in a block and whose text starts with
  // install, such as a bare install line.
  val statement = parameters.position.parent as? KtNameReferenceExpression ?: return false
  return statement.parent is KtBlockExpression && statement.text.startsWith("install")
}

fun completeInstallStatement(parameters: CompletionParameters, result: CompletionResultSet) = complete(parameters, result, false, true)

fun isInsideServerInstall(parameters: CompletionParameters): Boolean =
  (installContext(parameters) as? KtNamedFunction)?.let(::isApplicationExtension) == true

fun completeKtorServerPlugins(parameters: CompletionParameters, result: CompletionResultSet) = complete(parameters, result, false, false)

fun isInsideClientInstall(parameters: CompletionParameters): Boolean =
  (installContext(parameters)?.parent?.parent?.parent as? KtCallExpression)?.calleeExpression?.text == "HttpClient"

fun completeKtorClientPlugins(parameters: CompletionParameters, result: CompletionResultSet) = complete(parameters, result, true, false)

fun fixImport(file: KtFile, fqName: String, project: Project, addedImports: MutableList<KtImportDirective>) {
  // Compares the text after the import keyword with fqName exactly.
  fun imported() = file.importDirectives.firstOrNull { it.text.removePrefix("import").trim() == fqName }
  if (imported() != null) return
  // A new import goes after the last import, else after the package directive, else at the start
  // of the file.
  val anchor = file.importDirectives.lastOrNull() ?: file.packageDirective
  val document = PsiDocumentManager.getInstance(project).getDocument(file)
  // Spacing depends on the anchor: two newlines before it after a package line, one after an
  // import, and a trailing newline at the file start.
  val text = when (anchor) {
    null -> "import $fqName\n"
    file.packageDirective -> "\n\nimport $fqName"
    else -> "\nimport $fqName"
  }
  document.insertString(anchor?.endOffset ?: 0, text)
  // Committing first lets the new directive appear in the PSI, so it can be found and recorded for
  // reformatting.
  PsiDocumentManager.getInstance(project).commitDocument(document)
  imported()?.let(addedImports::add)
}
