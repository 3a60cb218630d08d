package io.ktor.ide.actions.swagger

import com.intellij.microservices.endpoints.EndpointsFilter
import com.intellij.microservices.oas.OasArrayValue
import com.intellij.microservices.oas.OasObjectValue
import com.intellij.microservices.oas.OasOperation
import com.intellij.microservices.oas.OasStringValue
import com.intellij.microservices.oas.OasValue
import com.intellij.openapi.module.Module
import com.intellij.openapi.ui.Messages
import com.intellij.psi.search.GlobalSearchScope
import io.ktor.ide.KtorHttpServerEndpointsProvider
import io.ktor.ide.KtorStarterBundle
import java.io.File
import org.snakeyaml.engine.v2.api.Dump
import org.snakeyaml.engine.v2.api.DumpSettings
import org.snakeyaml.engine.v2.api.Load
import org.snakeyaml.engine.v2.api.LoadSettings

/** Writes the module's OpenAPI file from its routes. */
object KtorGenerateOpenApiAction {
  private fun openApiFile(module: Module) = File(module.rootDir, "src/main/resources/openapi/documentation.yaml")

  fun openApiFileExists(module: Module): Boolean = openApiFile(module).isFile

  /** Replaces the file's `paths` by those of the module's HTTP routes, keeping its other entries. */
  fun generateOpenApiAndShowNotifications(module: Module) {
    val file = openApiFile(module)
    val provider = KtorHttpServerEndpointsProvider()
    val paths = linkedMapOf<String, MutableMap<String, Any>>()
    for (group in provider.getEndpointGroups(module.project, EndpointsFilter(GlobalSearchScope.projectScope(module.project))))
      for (endpoint in provider.getEndpoints(group)) for (path in provider.getOpenApiSpecification(group, endpoint)?.paths.orEmpty())
        for (operation in path.operations) paths.getOrPut(path.path) { linkedMapOf() }[operation.method.methodName] = toYaml(operation)
    @Suppress("UNCHECKED_CAST")
    val document = (Load(LoadSettings.builder().build()).loadFromString(file.readText()) as? Map<Any?, Any?>).orEmpty() + ("paths" to paths)
    file.writeText(Dump(DumpSettings.builder().build()).dumpToString(document))
    Messages.showInfoMessage(module.project, KtorStarterBundle.message("ktor.generate.openapi.done", file.path), KtorStarterBundle.message("ktor.generate.openapi.intention"))
  }

  private fun toYaml(operation: OasOperation) = mapOf(
    "tags" to operation.tags,
    "parameters" to operation.parameters.map { mapOf("name" to it.name, "in" to it.inPlace.name.lowercase(), "required" to it.isRequired, "schema" to mapOf("type" to "string")) },
    "responses" to operation.responses.associate { response ->
      response.code to mapOf("description" to response.description.orEmpty(), "content" to response.content.mapValues { (_, media) ->
        mapOf("examples" to media.examples.mapValues { mapOf("value" to toYaml(it.value.value)) })
      })
    },
  ).filterValues { it != emptyList<Any>() }

  private fun toYaml(value: OasValue?): Any? = when (value) {
    is OasStringValue -> value.value
    is OasObjectValue -> value.properties.mapValues { toYaml(it.value) }
    is OasArrayValue -> value.items.map(::toYaml)
    null -> null
  }
}
