/*
 * Serializable dependency coordinate whose optional versionValue is read from the JSON key
 * version_value.
 */
package io.ktor.ide.initializr.json

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BuildSystemDependency(
    val group: String,
    val artifact: String,
    val version: String? = null,
    @SerialName("version_value") val versionValue: String? = null
)
