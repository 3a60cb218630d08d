/*
 * JSON model of a migration: a target version and its steps, each carrying dependency and package
 * renames keyed by old name.
 */
package io.ktor.ide.initializr.json

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class KtorMigration(
  @SerialName("version")
  val version: String,
  @SerialName("steps")
  val steps: List<KtorMigrationStepDescriptor> = emptyList(),
)

/**
 * When the dependencies or packages key is absent, it decodes as an empty map, so that step
 * renames nothing.
 */
@Serializable
data class KtorMigrationStepDescriptor(
  @SerialName("version") val version: String,
  @SerialName("dependencies") val dependencies: Map<String, String> = emptyMap(),
  @SerialName("packages") val packages: Map<String, String> = emptyMap(),
)
