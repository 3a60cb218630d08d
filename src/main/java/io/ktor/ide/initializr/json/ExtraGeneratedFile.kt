/*
 * Decodes a JSON entry giving a generated file's relative path and its full content.
 */
package io.ktor.ide.initializr.json

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ExtraGeneratedFile(
    @SerialName("relative_path")
    val relativePath: String,
    @SerialName("content")
    val fileContent: String
)
