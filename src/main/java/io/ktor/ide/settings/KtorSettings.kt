/*
 * Declares the per-project Ktor plugin options as abstract properties; callers get the registered
 * implementation through getInstance, and the storage file name here is reused by the
 * implementation's persistence annotation.
 */
package io.ktor.ide.settings

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import io.ktor.ide.KtorStarterBundle

abstract class KtorSettings: Disposable {
    companion object {
        const val KTOR_SETTINGS_STORAGE = "ktor.xml"

        /**
         * Resolves the project-level service registered under this abstract class.
         */
        fun getInstance(project: Project): KtorSettings {
            return project.getService(KtorSettings::class.java)
        }
    }

    abstract var isAutoCreateRunConfiguration: Boolean

    abstract var autoAddImports: Boolean

    @Deprecated("No longer used")
    abstract var migrationLevel: MigrationLevel

    abstract var updateOpenAPI: Boolean

    enum class MigrationLevel(val message: String) {
        STABLE(KtorStarterBundle.message("migration.level.stable")),
        NONE(KtorStarterBundle.message("migration.level.none")),
    }
}
