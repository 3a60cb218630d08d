package io.ktor.ide.kotlin.import_

import org.jetbrains.kotlin.idea.base.plugin.isK2Plugin
import org.jetbrains.kotlin.idea.codeInsight.AbstractKotlinReferenceImporter
import org.jetbrains.kotlin.psi.KtFile

/**
 * Provide auto import suggestions for Ktor.
 * It will only filter Ktor imports if the file already contains Ktor imports.
 */
class KtorReferenceImporter : AbstractKotlinReferenceImporter() {

    /**
     * Filtering and the importer itself are turned off under the K2 plugin.
     */
    override val enableAutoImportFilter: Boolean = !isK2Plugin()

    override fun isEnabledFor(file: KtFile): Boolean = !isK2Plugin() && enableAutoImport(file)
}
