/*
 * Concrete project settings that the IDE persists as the KtorOptions component in ktor.xml,
 * defaulting to no run configuration creation, auto imports on, STABLE migration level and no
 * OpenAPI updates.
 */
package io.ktor.ide.settings

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.util.xmlb.XmlSerializerUtil

@State(name = "KtorOptions", storages = [Storage(KtorSettings.KTOR_SETTINGS_STORAGE)])
class KtorSettingsImpl : KtorSettings(), PersistentStateComponent<KtorSettingsImpl> {
    override var isAutoCreateRunConfiguration = false

    override var autoAddImports = true

    override var migrationLevel = MigrationLevel.STABLE

    override var updateOpenAPI = false

    override fun getState(): KtorSettingsImpl {
        return this
    }

    /**
     * Copies loaded values onto this same instance, which getState also returns, so the platform
     * reads and writes these live fields.
     */
    override fun loadState(state: KtorSettingsImpl) {
        XmlSerializerUtil.copyBean(state, this)
    }

    override fun dispose() {}
}
