// Stand-in for the host IDE, not the host itself: the launcher plays the IDE for one job.
package com.intellij.idea

import com.intellij.codeInsight.completion.*
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.ide.actions.SettingsEntryPointAction
import com.intellij.ide.plugins.PluginXml
import com.intellij.microservices.endpoints.*
import com.intellij.microservices.oas.OpenApiSpecification
import com.intellij.openapi.actionSystem.*
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.*
import com.intellij.psi.search.GlobalSearchScope
import generator.startGenerator
import io.ktor.ide.initializr.KtorGeneratorWebAPI
import java.io.File

private const val USAGE = """usage: <command> <project folder> [arguments]
  endpoints <folder>                      the endpoints of each provider, with their OpenAPI
  complete <folder> <file:line:column> [item]  the items at the caret; inserts the one named
  migrate <folder>                        the migration action"""

fun main(args: Array<String>) {
  if (args.size < 2) return println(USAGE)
  val project = Project(File(args[1]).absoluteFile.canonicalPath)
  val generator = if (System.getProperty(KtorGeneratorWebAPI.URL_PROPERTY) == null) startGenerator() else null
  try {
    when (args[0]) {
      "endpoints" -> endpoints(project)
      "complete" -> complete(project, args[2], args.getOrNull(3)).forEach(::println)
      "migrate" -> migrate(project)
      else -> println(USAGE)
    }
  } finally {
    generator?.stop(0)
  }
}

fun complete(project: Project, at: String, item: String?): List<LookupElement> {
  val (path, line, column) = at.split(':')
  val file = PsiManager.getInstance(project).findFile(VirtualFile(File(project.basePath, path)))!!
  val document = file.document
  val editor = Editor(document, project)
  val offset = document.getLineStartOffset(line.toInt() - 1) + column.toInt() - 1
  val start = offset - document.text.take(offset).takeLastWhile { it.isLetterOrDigit() || it in "_-" }.length
  val result = CompletionResultSet(document.text.substring(start, offset))
  val parameters = CompletionParameters(file.findElementAt(start) ?: file, file, offset, editor)
  PluginXml.extensions<CompletionContributor>("completion.contributor").forEach { it.fillCompletionVariants(parameters, result) }
  val chosen = result.elements.firstOrNull { it.lookupString == item } ?: return result.elements
  document.replaceString(start, offset, chosen.lookupString)
  editor.caretModel.moveToOffset(start + chosen.lookupString.length)
  chosen.handleInsert(InsertionContext(file, editor, start, editor.caretModel.offset))
  return result.elements
}

fun migrate(project: Project) {
  for (action in PluginXml.extensions<AnAction>("action").filterIsInstance<SettingsEntryPointAction.UpdateAction>()) {
    val event = AnActionEvent({ if (it == "project") project else null }, Presentation(action.templatePresentation.text))
    action.update(event)
    if (event.presentation.isVisible) action.actionPerformed(event)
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
