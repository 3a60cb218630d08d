// Stand-in for the host IDE, not the host itself.
package org.jetbrains.kotlin.idea.codeInsight

import org.jetbrains.kotlin.psi.KtFile

abstract class AbstractKotlinReferenceImporter {
  open val enableAutoImportFilter: Boolean = false
  abstract fun isEnabledFor(file: KtFile): Boolean
}
