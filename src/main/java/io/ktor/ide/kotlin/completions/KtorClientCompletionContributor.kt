package io.ktor.ide.kotlin.completions

import com.intellij.buildsystem.model.unified.UnifiedDependency
import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.openapi.module.Module
import io.ktor.ide.detectMaxKtorVersion
import io.ktor.ide.plugins.add.KtorPluginsService

/**
 * Both keywords are matched while typing to offer the client snippet.
 */
private const val KTOR_KEYWORD = "ktor"
private const val KTOR_CLIENT_MACRO = "ktor-client"

private val CLIENT_TEMPLATE = "val client = HttpClient()"
private const val HTTP_CLIENT_CALL = "HttpClient"
private const val HTTP_CLIENT_CALL_FQNAME = "io.ktor.client.HttpClient"

private val CLIENT_IMPORTS = listOf("io.ktor.client.*")

/**
 * Uses the same version lookup as engine dependencies, so the client core and its engine resolve
 * to one Ktor version.
 */
private fun clientDependencies(module: Module) = listOf(
    UnifiedDependency(
        "io.ktor",
        "ktor-client-core-jvm",
        (module.detectMaxKtorVersion()?.toString() ?: KtorPluginsService.maxAvailableKtorVersion?.toString()),
        "implementation"
    )
)

/** Offers the Ktor client snippet, and the client engines inside `HttpClient(...)`. */
class KtorClientCompletionContributor : CompletionContributor() {
  override fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet): Unit = TODO("completion: issue 8")
}
