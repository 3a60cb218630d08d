/*
 * Describes a JSON code snippet placed at a given position.
 */
package io.ktor.ide.initializr.json

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent name and required keys default to null and false.
 */
@Serializable
internal data class CodeTemplate(
    @SerialName("position")
    val position: Position,

    @SerialName("name")
    val fileName: String? = null,

    @SerialName("text")
    val text: String,

    @SerialName("required")
    val isRequired: Boolean = false
)
