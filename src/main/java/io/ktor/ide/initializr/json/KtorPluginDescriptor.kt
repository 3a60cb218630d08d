/*
 * JSON models of the plugin descriptors served by the generator: identity, description, required
 * plugin ids, an install recipe, build dependencies and Maven repositories. Keys map from
 * snake_case through SerialName, and most fields have defaults, so partial JSON still decodes.
 */
package io.ktor.ide.initializr.json

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Position {
  /**
   * Serialized as inside_app and outside_app.
   */
  @SerialName("inside_app") INSIDE_APPLICATION_MODULE,
  @SerialName("outside_app") OUTSIDE_APPLICATION_MODULE,
}

@Serializable
internal data class InstallRecipe(
  @SerialName("imports")
  val imports: List<String> = emptyList(),
  @SerialName("install_block")
  val installBlock: String? = null,
  @SerialName("templates")
  val templates: List<CodeTemplate> = emptyList()
)

@Serializable
data class MavenRepository(
  @SerialName("id")
  val id: String,
  @SerialName("url")
  val url: String
)

@Serializable
data class MavenInstall(
  @SerialName("repositories")
  val repositories: List<MavenRepository> = emptyList()
)

/**
 * The constructor is internal; only the id and name keys are required, and every other field falls
 * back to its default.
 */
@Serializable
data class KtorPluginDescriptor internal constructor(
  @SerialName("id")
  val pluginId: String,
  @SerialName("name")
  val name: String,
  @SerialName("short_description")
  val shortDescription: String = "",
  @SerialName("required_feature_ids")
  val requiredFeatures: List<String> = emptyList(),
  @SerialName("install_recipe")
  internal val installRecipe: InstallRecipe? = null,
  @SerialName("dependencies")
  val dependencies: List<BuildSystemDependency> = emptyList(),
  @SerialName("maven_install")
  val mavenInstall: MavenInstall? = null,
) {
  val completionName: String get() = name
  /**
   * Null when there is no install recipe or when the recipe has no install block.
   */
  val completionInstallBlock: String? get() = installRecipe?.installBlock
}
