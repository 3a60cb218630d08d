package io.ktor.ide.initializr.json

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A migration as the generator describes it: the version it leads to and its steps.
 */
@Serializable
data class KtorMigration(
  @SerialName("version")
  val version: String
)
