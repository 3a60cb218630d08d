package io.ktor.ide.kotlin.import_

import io.ktor.ide.hasKtorLibrary
import io.ktor.ide.settings.KtorSettings
import org.jetbrains.kotlin.idea.codeInsight.AutoImportsFilter
import org.jetbrains.kotlin.idea.base.util.GenericPsiUtils
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.name.isSubpackageOf
import org.jetbrains.kotlin.psi.KtFile

internal val KTOR_PACKAGE = FqName("io.ktor")

fun FqName.isKtorSpecificImport(): Boolean = isSubpackageOf(KTOR_PACKAGE)

/**
 * Files without an import list count as having no Ktor imports.
 */
internal fun containsKtorImports(file: KtFile): Boolean =
  file.importList?.imports?.any {
      val fqn = it.importedFqName
      fqn != null && fqn.isKtorSpecificImport()
  } ?: false

// Returns true if auto-import is enabled in the settings, the file has a Ktor import and its module has the Ktor library
internal fun enableAutoImport(file: KtFile): Boolean {
    return KtorSettings.getInstance(file.project).autoAddImports
            && containsKtorImports(file)
            && GenericPsiUtils.getModule(file).hasKtorLibrary()
}

// Calls enableAutoImport and returns true if there is Ktor-specific imports in the suggestion
internal fun enableAutoImport(file: KtFile, suggestions: Collection<FqName>): Boolean =
    suggestions.any { it.isKtorSpecificImport() } && enableAutoImport(file)

// Filters the suggestion and return only Ktor specific imports.
internal fun filterImports(fqNames: Collection<FqName>): Collection<FqName> {
    val ktorSpecificImports = fqNames.filter { it.isKtorSpecificImport() }
    // When no suggestion is Ktor-specific, all of them are kept so the list never becomes empty.
    return ktorSpecificImports.ifEmpty { fqNames }
}

class KtorImportsFilter : AutoImportsFilter {
  override fun isEnabledFor(file: KtFile, suggestions: Collection<FqName>): Boolean = enableAutoImport(file, suggestions)

  override fun filter(suggestions: Collection<FqName>): Collection<FqName> = filterImports(suggestions)
}
