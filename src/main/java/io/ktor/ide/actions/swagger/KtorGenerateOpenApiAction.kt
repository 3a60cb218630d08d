/*
 * Rewrites the paths section of a module's documentation.yaml from the routes the HTTP server
 * endpoints provider finds in project scope. Each endpoint's OpenAPI operation is turned into
 * plain maps keyed by path and then by method name, and the result is merged into the existing
 * YAML document. All other top-level keys of that document are kept.
 */
package io.ktor.ide.actions.swagger

import com.intellij.microservices.endpoints.EndpointsFilter
import com.intellij.openapi.module.Module
import com.intellij.openapi.ui.Messages
import com.intellij.psi.search.GlobalSearchScope
import io.ktor.ide.KtorHttpServerEndpointsProvider
import io.ktor.ide.KtorStarterBundle
import io.ktor.ide.oas.toPlainValue
import java.io.File
import org.snakeyaml.engine.v2.api.Dump
import org.snakeyaml.engine.v2.api.DumpSettings
import org.snakeyaml.engine.v2.api.Load
import org.snakeyaml.engine.v2.api.LoadSettings

object KtorGenerateOpenApiAction {
  private fun openApiFile(module: Module) = File(module.rootDir, "src/main/resources/openapi/documentation.yaml")

  fun openApiFileExists(module: Module): Boolean = openApiFile(module).isFile

  fun generateOpenApiAndShowNotifications(module: Module) {
    val file = openApiFile(module)
    val provider = KtorHttpServerEndpointsProvider()
    // Linked maps keep the order in which paths and methods were found in the written YAML.
    val paths = linkedMapOf<String, MutableMap<String, Any>>()
    for (group in provider.getEndpointGroups(module.project, EndpointsFilter(GlobalSearchScope.projectScope(module.project))))
      for (endpoint in provider.getEndpoints(group)) for (path in provider.getOpenApiSpecification(group, endpoint)?.paths.orEmpty())
        // The same path and method seen twice keep only the last operation. An entry whose value
        // is an empty list, such as no tags or no parameters, is left out; responses is a map, so
        // it is always kept.
        for (operation in path.operations) paths.getOrPut(path.path) { linkedMapOf() }[operation.method.methodName] = mapOf(
          "tags" to operation.tags,
          "parameters" to operation.parameters.map { mapOf("name" to it.name, "in" to it.inPlace.name.lowercase(), "required" to it.isRequired) },
          "responses" to operation.responses.associate { response ->
            response.code to mapOf("description" to response.description.orEmpty(), "content" to response.content.mapValues { (_, media) ->
              mapOf("examples" to media.examples.mapValues { mapOf("value" to it.value.value.toPlainValue()) })
            })
          },
        ).filterValues { it != emptyList<Any>() }
    // The file is read before writing, so it must already exist. A document that is not a map
    // counts as empty, and the plus replaces any existing paths key.
    val document = (Load(LoadSettings.builder().build()).loadFromString(file.readText()) as? Map<Any?, Any?>).orEmpty() + ("paths" to paths)
    file.writeText(Dump(DumpSettings.builder().build()).dumpToString(document))
    Messages.showInfoMessage(module.project, KtorStarterBundle.message("ktor.generate.openapi.done", file.path), module.name)
  }
}
