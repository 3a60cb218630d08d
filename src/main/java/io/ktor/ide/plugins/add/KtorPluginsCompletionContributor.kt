/*
 * Provides Ktor plugin completions in Kotlin code, choosing the kind of completion from the caret
 * context. It does nothing in K2 mode.
 */
package io.ktor.ide.plugins.add

import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import org.jetbrains.kotlin.idea.base.plugin.isK2Plugin

class KtorPluginsCompletionContributor : CompletionContributor() {
    override fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet) {
        if (isK2Plugin()) {
            // No completion in K2 mode
            return
        }
        when {
            isInstallStatement(parameters) -> completeInstallStatement(parameters, result)
            isInsideServerInstall(parameters) -> completeKtorServerPlugins(parameters, result)
            isInsideClientInstall(parameters) -> completeKtorClientPlugins(parameters, result)
        }
    }
}
