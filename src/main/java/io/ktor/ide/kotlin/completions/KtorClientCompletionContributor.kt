/*
 * Offers Kotlin completion items for the Ktor client. If the typed prefix starts with "ktor", it
 * adds a "ktor-client" item that inserts a client declaration with its import and core dependency.
 * If the caret is in the argument list of a call resolving to io.ktor.client.HttpClient, it adds
 * one item per engine. The two checks are independent, so one invocation can add both kinds.
 */
package io.ktor.ide.kotlin.completions

import com.intellij.buildsystem.model.unified.UnifiedDependency
import com.intellij.buildsystem.model.unified.UnifiedDependencyRepository
import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.openapi.module.Module
import com.intellij.psi.util.parentOfType
import io.ktor.ide.detectMaxKtorVersion
import io.ktor.ide.plugins.add.KtorPluginsService
import io.ktor.ide.utils.resolveToCalledDeclaration
import org.jetbrains.kotlin.idea.base.util.module
import org.jetbrains.kotlin.psi.KtBlockExpression
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtValueArgumentList
import org.jetbrains.kotlin.psi.psiUtil.parentsWithSelf
import org.jetbrains.kotlin.psi.psiUtil.startOffset

private const val KTOR_KEYWORD = "ktor"
private const val KTOR_CLIENT_MACRO = "ktor-client"

private val CLIENT_TEMPLATE = "val client = HttpClient()"
private const val HTTP_CLIENT_CALL = "HttpClient"
private const val HTTP_CLIENT_CALL_FQNAME = "io.ktor.client.HttpClient"

private val CLIENT_IMPORTS = listOf("io.ktor.client.*")

private fun clientDependencies(module: Module) = listOf(
    UnifiedDependency(
        "io.ktor",
        "ktor-client-core-jvm",
        (module.detectMaxKtorVersion()?.toString() ?: KtorPluginsService.maxAvailableKtorVersion?.toString()),
        "implementation"
    )
)

/**
 * Each entry becomes one lookup item. Only Apache carries configuration text, which its lookup
 * element puts into a trailing block.
 */
private val ENGINES = listOf(
  EngineDescriptor("CIO", listOf("io.ktor.client.engine.cio.*"), "ktor-client-cio-jvm"),
  EngineDescriptor("Apache", listOf("io.ktor.client.engine.apache.*"), "ktor-client-apache-jvm", "engine {\nfollowRedirects = true\n}"),
)

class KtorClientCompletionContributor : CompletionContributor() {
  override fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet) {
    val file = parameters.originalFile as? KtFile ?: return
    val module = file.module ?: return
    val prefix = result.prefix
    if (prefix.startsWith(KTOR_KEYWORD)) {
      // Walks up from the caret to the first element that is a direct statement of a block or a
      // top-level element of the file. first throws if no element matches.
      val statement = parameters.position.parentsWithSelf.first { it.parent is KtBlockExpression || it.parent is KtFile }
      // Counts the characters between the statement start and the typed prefix. For example, a
      // statement at 100, a caret at 110 and the prefix "ktor" give 110 - 4 - 100 = 6.
      val textBefore = parameters.offset - prefix.length - statement.startOffset
      result.addElement(object : KtorCompletionBaseLookupElement(file, KTOR_CLIENT_MACRO, CLIENT_TEMPLATE) {
        override val codeToAdd = CLIENT_TEMPLATE
        override val imports = CLIENT_IMPORTS
        override val dependencies by lazy { clientDependencies(module) }
        override val repositories = emptyList<UnifiedDependencyRepository>()
        // Moves the start back by textBefore characters, so the range begins at the statement
        // start rather than at the prefix.
        override fun calculateStartOffset(tailOffset: Int, text: String) = tailOffset - text.length - textBefore
      })
    }
    val call = parameters.position.parentOfType<KtValueArgumentList>()?.parent as? KtCallExpression
    // The callee text is checked before resolving, so resolution only runs for calls named
    // HttpClient. Other classes named HttpClient get no engine items.
    if (call?.calleeExpression?.text == HTTP_CLIENT_CALL &&
      (resolveToCalledDeclaration(call) as? KtClassOrObject)?.fqName?.asString() == HTTP_CLIENT_CALL_FQNAME
    ) {
      result.addAllElements(ENGINES.map { KtorEngineLookupElement(file, it) })
    }
  }
}
