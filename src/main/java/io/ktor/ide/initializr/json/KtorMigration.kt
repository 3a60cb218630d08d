package io.ktor.ide.initializr.json

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A migration as the generator describes it: the version it leads to and its steps.
 */
@Serializable
data class KtorMigration(
  @SerialName("version")
  val version: String,
  @SerialName("steps")
  val steps: List<KtorMigrationStepDescriptor> = emptyList(),
)

/** A step to [version]: the moved dependencies (`group:artifact`) and packages, old to new. */
@Serializable
data class KtorMigrationStepDescriptor(
  @SerialName("version") val version: String,
  @SerialName("dependencies") val dependencies: Map<String, String> = emptyMap(),
  @SerialName("packages") val packages: Map<String, String> = emptyMap(),
)
