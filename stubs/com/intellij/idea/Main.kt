// Stand-in for the host IDE, not the host itself: the launcher plays the IDE for one job.
package com.intellij.idea

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.ide.plugins.PluginXml
import com.intellij.microservices.endpoints.*
import com.intellij.microservices.oas.OpenApiSpecification
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.psi.search.GlobalSearchScope
import java.io.File

private const val USAGE = """usage: <command> <project folder> [arguments]
  endpoints <folder>                      the endpoints of each provider, with their OpenAPI
  intentions <folder> <file> <marker> [<text>]  intentions at the caret (before marker), or invoke one"""

fun main(args: Array<String>) {
  if (args.size < 2) return println(USAGE)
  val project = Project(File(args[1]).absoluteFile.canonicalPath)
  when (args[0]) {
    "endpoints" -> endpoints(project)
    "intentions" -> intentions(project, args[2], args[3], args.getOrNull(4))
    else -> println(USAGE)
  }
}

@Suppress("UNCHECKED_CAST")
fun endpoints(project: Project) {
  for (provider in PluginXml.extensions<EndpointsProvider<Any, Any>>("microservices.endpointsProvider")) {
    val status = provider.getStatus(project)
    println("${provider.presentation.title} [${provider.endpointType.queryTag}]: $status")
    if (status == EndpointsProvider.Status.UNAVAILABLE) continue
    for (group in provider.getEndpointGroups(project, EndpointsFilter(GlobalSearchScope.projectScope(project)))) {
      println("  ${provider.getEndpointPresentation(group, provider.getEndpoints(group).firstOrNull() ?: continue).locationString}")
      for (endpoint in provider.getEndpoints(group)) {
        val urlProvider = provider as? EndpointsUrlTargetProvider<Any, Any>
        val methods = urlProvider?.getUrlTargetInfo(group, endpoint)?.flatMap { it.methods }?.joinToString(",")
        println("    $methods ${provider.getEndpointPresentation(group, endpoint).presentableText}")
        urlProvider?.getOpenApiSpecification(group, endpoint)?.let { print(describe(it, "      ")) }
      }
    }
  }
}

fun intentions(project: Project, path: String, marker: String, invoke: String?) {
  val file = PsiManager.getInstance(project).findFile(VirtualFile(File(project.basePath, path)))!!
  val editor = Editor(file.document, project).apply { caretModel.moveToOffset(file.fileText.indexOf(marker)) }
  for (action in PluginXml.extensions<IntentionAction>("intentionAction").filter { it.isAvailable(project, editor, file) })
    if (invoke == null) println(action.getText()) else if (action.getText() == invoke) action.invoke(project, editor, file)
}

fun describe(spec: OpenApiSpecification, indent: String): String = buildString {
  for (path in spec.paths) for (operation in path.operations) {
    append("$indent${operation.method.methodName} ${path.path}")
    if (operation.tags.isNotEmpty()) append(" tags=${operation.tags}")
    if (operation.parameters.isNotEmpty()) append(" parameters=${operation.parameters.map { "${it.name}(${it.inPlace.name.lowercase()})" }}")
    append("\n")
    for (response in operation.responses) {
      append("$indent  ${response.code} ${response.description ?: ""}")
      response.content.forEach { (type, media) -> media.examples.values.forEach { append(" $type example=${exampleText(it.value)}") } }
      append("\n")
    }
  }
}

private fun exampleText(value: com.intellij.microservices.oas.OasValue?): String = when (value) {
  is com.intellij.microservices.oas.OasStringValue -> "\"${value.value}\""
  is com.intellij.microservices.oas.OasObjectValue -> value.properties.entries.joinToString(", ", "{", "}") { "${it.key}: ${exampleText(it.value)}" }
  is com.intellij.microservices.oas.OasArrayValue -> value.items.joinToString(", ", "[", "]") { exampleText(it) }
  null -> "null"
}
