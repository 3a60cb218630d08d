/*
 * Describes one Ktor client engine offered in completion: the name it inserts, the imports and
 * artifact it adds, and optional configuration block text.
 */
package io.ktor.ide.kotlin.completions

import com.intellij.buildsystem.model.unified.UnifiedDependency
import com.intellij.openapi.module.Module
import io.ktor.ide.detectMaxKtorVersion
import io.ktor.ide.plugins.add.KtorPluginsService

internal data class EngineDescriptor(
    val name: String,
    val imports: List<String>,
    val dependency: String,
    val configuration: String = ""
) {
    /**
     * The version comes from the module's detected Ktor version, or else the plugin service's
     * maximum available version. It is null when neither is known.
     */
    fun unifiedDependency(module: Module) = UnifiedDependency(
        "io.ktor",
        dependency,
        (module.detectMaxKtorVersion()?.toString() ?: KtorPluginsService.maxAvailableKtorVersion?.toString()),
        "implementation"
    )
}
