// Stand-in for the host IDE.
package org.jetbrains.kotlin.idea.codeInsight

import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.psi.KtFile

abstract class AbstractKotlinReferenceImporter {
  open val enableAutoImportFilter: Boolean = false
  abstract fun isEnabledFor(file: KtFile): Boolean
}

interface AutoImportsFilter {
  fun isEnabledFor(file: KtFile, suggestions: Collection<FqName>): Boolean
  fun filter(suggestions: Collection<FqName>): Collection<FqName>
}
