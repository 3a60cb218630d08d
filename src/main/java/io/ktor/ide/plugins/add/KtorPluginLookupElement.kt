/*
 * A completion item that inserts a Ktor plugin's install block and collects what that plugin
 * needs: imports, templates placed outside the application module, Maven dependencies and
 * repositories. Each of these lists is computed lazily from allRequiredPlugins, which holds the
 * plugin's transitive requirements taken from listOfPlugins, followed by the plugin itself. The
 * Ktor major version detected from the file's module picks the application import package and
 * resolves "$ktor_version" placeholders. It defaults to 2 when the module or version is unknown.
 */
package io.ktor.ide.plugins.add

import com.intellij.buildsystem.model.unified.UnifiedDependency
import com.intellij.buildsystem.model.unified.UnifiedDependencyRepository
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import io.ktor.ide.detectMaxKtorVersion
import io.ktor.ide.initializr.json.BuildSystemDependency
import io.ktor.ide.initializr.json.KtorPluginDescriptor
import io.ktor.ide.initializr.json.Position
import io.ktor.ide.kotlin.completions.KtorCompletionBaseLookupElement
import org.jetbrains.kotlin.idea.base.util.module
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtImportDirective

class KtorPluginLookupElement(
    file: KtFile,
    private val plugin: KtorPluginDescriptor,
    private val listOfPlugins: List<KtorPluginDescriptor>,
    private val addInstallImport: Boolean = false,
    shownText: String = plugin.completionName
) : KtorCompletionBaseLookupElement(file, shownText, plugin.shortDescription) {
    override val codeToAdd: String? =
        plugin.completionInstallBlock

    override val templatesToAdd: List<String> =
        plugin.installRecipe?.templates?.filter { it.position == Position.OUTSIDE_APPLICATION_MODULE }?.map { it.text }
            .orEmpty()

    /**
     * Imports are gathered from every required plugin, not just this one. The application import
     * is appended only when addInstallImport is true; for example, a detected version of 1.x
     * yields io.ktor.application.* instead of the server package.
     */
    override val imports: List<String> by lazy {
        val pluginImports = allRequiredPlugins.flatMap { it.installRecipe?.imports.orEmpty() }
        val ktorVersion = file.module?.let(::detectMaxKtorVersion)?.major ?: 2

        when {
            !addInstallImport -> pluginImports
            ktorVersion >= 2 -> pluginImports + "io.ktor.server.application.*"
            else -> pluginImports + "io.ktor.application.*"
        }
    }

    override val dependencies: List<UnifiedDependency> by lazy {
        // A file without a module gets no dependencies. distinct drops identical dependency
        // entries shared by several required plugins before they are converted.
        val module = file.module ?: return@lazy emptyList()
        allRequiredPlugins.flatMap { it.dependencies }.distinct()
            .map { UnifiedDependency(it.group, it.artifact, evaluateVersion(module, it), "implementation") }
    }

    override val repositories: List<UnifiedDependencyRepository> by lazy {
        allRequiredPlugins.flatMap {
            it.mavenInstall?.repositories.orEmpty().map { repo ->
                UnifiedDependencyRepository(repo.id, repo.id, repo.url)
            }
        }
    }

    internal val allRequiredPlugins: List<KtorPluginDescriptor> by lazy {
        // Requirements are listed before the plugin itself.
        findRecursivelyRequiredPlugins(plugin) + plugin
    }

    override fun calculateEndOffset(tailOffset: Int, text: String): Int {
        // The end offset is placed one character past the tail.
        return tailOffset + 1
    }

    override fun calculateStartOffset(tailOffset: Int, text: String): Int {
        // Text that already begins with install covers the whole replaced range. Otherwise the
        // range also steps back over "install(": with text "Foo" and tail 20, the start is 20 - 3
        // - 1 - 7 = 9.
        return if (text.startsWith("install")) {
            tailOffset - text.length
        } else {
            // -1 for `(`
            // -7 for `install`
            tailOffset - text.length - 1 - "install".length
        }
    }

    companion object {
        internal fun addInstallImport(file: KtFile, project: Project, addedImports: MutableList<KtImportDirective> = arrayListOf()) {
            // The same version rule as the imports property applies here, defaulting to 2 when no
            // module or version is found.
            val ktorVersion = file.module?.let { detectMaxKtorVersion(it) }?.major ?: 2

            when {
                ktorVersion >= 2 -> fixImport(file, "io.ktor.server.application.*", project, addedImports)
                else -> fixImport(file, "io.ktor.application.*", project, addedImports)
            }
        }
    }

    internal fun evaluateVersion(module: Module, dependency: BuildSystemDependency): String? {
        // An explicit versionValue wins. The literal "$ktor_version" becomes the detected maximum
        // version string, which may be null. Any other version is used unchanged.
        return when {
            dependency.versionValue != null -> dependency.versionValue
            dependency.version == "\$ktor_version" -> {
                module.let(::detectMaxKtorVersion)?.toString()
            }
            else -> dependency.version
        }
    }

    private fun findRecursivelyRequiredPlugins(plugin: KtorPluginDescriptor): List<KtorPluginDescriptor> {
        // The search is depth-first: direct requirements come first, then the requirements of each
        // of them.
        val requiredPlugins = plugin.requiredPlugins()

        return requiredPlugins +
                requiredPlugins.flatMap {
                    findRecursivelyRequiredPlugins(it)
                }.distinct()
    }

    private fun KtorPluginDescriptor.requiredPlugins(): List<KtorPluginDescriptor> {
        // Only descriptors present in listOfPlugins can be matched, so required ids missing from
        // that list are skipped without error.
        return listOfPlugins.filter {
            it.pluginId in this@requiredPlugins.requiredFeatures
        }
    }
}
