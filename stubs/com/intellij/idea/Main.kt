// Stand-in for the host IDE: the launcher plays the IDE for one job.
package com.intellij.idea

import com.intellij.codeInsight.completion.*
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.debugger.PositionManagerFactory
import com.intellij.debugger.engine.*
import com.intellij.debugger.jdi.frameAt
import com.intellij.ide.actions.SettingsEntryPointAction
import com.intellij.ide.plugins.PluginXml
import com.intellij.microservices.client.generator.*
import com.intellij.microservices.endpoints.*
import com.intellij.microservices.oas.*
import com.intellij.microservices.url.*
import com.intellij.microservices.url.inlay.*
import com.intellij.microservices.url.references.*
import com.intellij.openapi.actionSystem.*
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.*
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.util.*
import generator.startGenerator
import io.ktor.ide.initializr.KtorGeneratorWebAPI
import java.awt.event.MouseEvent
import java.io.File
import javax.swing.JPanel
import org.jetbrains.kotlin.idea.codeInsight.*
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtFile

private const val USAGE = """usage: <command> <project folder> [arguments]
  endpoints | client | migrate
  imports <file> <fqName>...
  frames <file:line>...
  intentions <file> <marker> [<text>]
  inlay <file> <marker>
  complete <file:line:column> [<item>]"""

/**
 * Unlike IntelliJ's launcher, which starts the whole IDE, this runs one command on the given
 * project folder, saves the project, and then stops any generator it started.
 */
fun main(args: Array<String>) {
  if (args.size < 2) return println(USAGE)
  val project = Project(File(args[1]).absoluteFile.canonicalPath)
  val generator = if (System.getProperty(KtorGeneratorWebAPI.URL_PROPERTY) == null) startGenerator() else null
  try {
    when (args[0]) {
      "endpoints" -> endpoints(project)
      "complete" -> complete(project, args[2], args.getOrNull(3)).forEach(::println)
      "migrate" -> migrate(project)
      "client" -> client(project)
      "imports" -> imports(project, args[2], args.drop(3).map(::FqName))
      "frames" -> frames(project, args.drop(2)).forEach(::println)
      "intentions" -> intentions(project, args[2], args[3], args.getOrNull(4))
      "inlay" -> inlay(project, args[2], args[3])
      else -> println(USAGE)
    }
    project.save()
  } finally {
    generator?.stop(0)
  }
}

fun complete(project: Project, at: String, item: String?): List<LookupElement> {
  val (path, line, column) = at.split(':')
  val file = project.psiFile(path)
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
    // The data context answers only the project key, so an action gets null for any other data it
    // asks for, unlike in the IDE.
    val event = AnActionEvent({ if (it == "project") project else null }, Presentation(action.templatePresentation.text))
    action.update(event)
    if (event.presentation.isVisible) action.actionPerformed(event)
  }
}

fun endpoints(project: Project) {
  for (provider in PluginXml.extensions<EndpointsUrlTargetProvider<Any, Any>>("microservices.endpointsProvider")) {
    println("${provider.presentation.title} [${provider.endpointType.queryTag}]: ${provider.getStatus(project)}")
    project.eachEndpoint { p, group, endpoint ->
      if (p === provider) {
        val methods = provider.getUrlTargetInfo(group, endpoint).flatMap { it.methods }.joinToString(",")
        println("  ${provider.getEndpointPresentation(group, endpoint).run { "$locationString: $methods $presentableText" }}")
        provider.getOpenApiSpecification(group, endpoint)?.let { print(describe(it, "    ")) }
      }
      emptyList<Unit>()
    }
  }
}

fun client(project: Project) {
  val paths = project.eachEndpoint { p, g, e -> if (p.endpointType == EndpointTypes.HTTP_SERVER_TYPE) p.getOpenApiSpecification(g, e)?.paths.orEmpty() else emptyList() }
  for (generator in PluginXml.extensions<ClientGenerator>("microservices.clientGenerator")) {
    println("${generator.getTitle()}:\n${generator.generateClientPreview(project, OpenApiSpecification(paths), ClientGeneratorSetting(true))?.contentsToString()}")
  }
}

fun imports(project: Project, path: String, suggestions: List<FqName>) {
  val file = project.psiFile(path) as KtFile
  val importers = PluginXml.extensions<AbstractKotlinReferenceImporter>("referenceImporter")
  importers.forEach { println("${it.javaClass.simpleName}: ${if (it.isEnabledFor(file)) "on" else "off"}") }
  val kept = PluginXml.extensions<AutoImportsFilter>("autoImportsFilter").filter { importers.any { it.enableAutoImportFilter } }
    .fold<AutoImportsFilter, Collection<FqName>>(suggestions) { names, filter -> if (filter.isEnabledFor(file, names)) filter.filter(names) else names }
  println("suggestions: ${kept.joinToString()}")
}

fun frames(project: Project, positions: List<String>): List<String> {
  val process = DebugProcessImpl(project)
  val managers = PluginXml.extensions<PositionManagerFactory>("debugger.positionManagerFactory").map { it.createPositionManager(process) }
  return positions.map { position ->
    val frames = managers.firstNotNullOfOrNull { (it as? PositionManagerWithMultipleStackFrames)?.createStackFrames(process.frameAt(position)) }
    "$position -> ${frames?.joinToString() ?: "(not shown)"}"
  }
}

fun Project.psiFile(path: String) = PsiManager.getInstance(this).findFile(VirtualFile(File(basePath, path)))!!

private fun <T> Project.eachEndpoint(each: (EndpointsUrlTargetProvider<Any, Any>, Any, Any) -> List<T>) =
  PluginXml.extensions<EndpointsUrlTargetProvider<Any, Any>>("microservices.endpointsProvider")
    .flatMap { p -> p.getEndpointGroups(this, EndpointsFilter(GlobalSearchScope.projectScope(this))).flatMap { g -> p.getEndpoints(g).flatMap { each(p, g, it) } } }

fun editorAt(project: Project, path: String, marker: String): Pair<PsiFile, Editor> {
  val file = project.psiFile(path)
  return file to Editor(file.document, project).apply { caretModel.moveToOffset(file.fileText.indexOf(marker)) }
}

fun intentions(project: Project, path: String, marker: String, text: String?) {
  val (file, editor) = editorAt(project, path, marker)
  for (intention in PluginXml.extensions<IntentionAction>("intentionAction").filter { it.isAvailable(project, editor, file) }) {
    println(intention.getText())
    if (intention.getText() == text) intention.invoke(project, editor, file)
  }
}

fun inlay(project: Project, path: String, marker: String) {
  val (file, editor) = editorAt(project, path, marker)
  val call = file.findElementAt(editor.caretModel.offset)!!.parentOfType<KtCallExpression>()!!.textRange
  val targets = project.eachEndpoint { p, g, e -> p.getUrlTargetInfo(g, e).toList() }.filter { t -> t.resolveToPsiElement()?.let { it.containingFile == file && call.contains(it.textOffset) } == true }
  val context = UrlPathContext(targets.flatMap { it.schemes }, targets.flatMap { it.methods }, targets.flatMap { t -> t.methods.map { UrlResolveRequest(t.path, it) } })
  for (action in PluginXml.extensions<UrlPathInlayAction>("microservices.urlPathInlayAction").filter { it.isAvailable(file, UrlPathInlayHint(0, context)) }) {
    println(action.getName())
    action.actionPerformed(file, editor, context, MouseEvent(JPanel(), 0, 0, 0, 0, 0, 1, false))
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

private fun exampleText(value: OasValue?): String = when (value) {
  is OasStringValue -> "\"${value.value}\""
  is OasObjectValue -> value.properties.entries.joinToString(", ", "{", "}") { "${it.key}: ${exampleText(it.value)}" }
  is OasArrayValue -> value.items.joinToString(", ", "[", "]") { exampleText(it) }
  null -> "null"
}
