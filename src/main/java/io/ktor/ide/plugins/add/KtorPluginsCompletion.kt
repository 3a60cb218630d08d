package io.ktor.ide.plugins.add

import com.intellij.buildsystem.model.unified.UnifiedDependency
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.openapi.project.Project
import io.ktor.ide.initializr.json.KtorPluginDescriptor
import io.ktor.ide.utils.KtorVersionModel
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtImportDirective

/** The Ktor plugins that the project generator lists. */
object KtorPluginsService {
  val maxAvailableKtorVersion: KtorVersionModel? get() = TODO("completion: issue 8")

  fun plugins(ktorVersion: KtorVersionModel?): List<KtorPluginDescriptor> = TODO("completion: issue 8")
}

/** The caret is on a statement that starts `install`. */
fun isInstallStatement(parameters: CompletionParameters): Boolean = TODO("completion: issue 8")

fun completeInstallStatement(parameters: CompletionParameters, result: CompletionResultSet): Unit = TODO("completion: issue 8")

/** The caret is in the argument of `install(...)` in a server module. */
fun isInsideServerInstall(parameters: CompletionParameters): Boolean = TODO("completion: issue 8")

fun completeKtorServerPlugins(parameters: CompletionParameters, result: CompletionResultSet): Unit = TODO("completion: issue 8")

/** The caret is in the argument of `install(...)` in an `HttpClient { }` block. */
fun isInsideClientInstall(parameters: CompletionParameters): Boolean = TODO("completion: issue 8")

fun completeKtorClientPlugins(parameters: CompletionParameters, result: CompletionResultSet): Unit = TODO("completion: issue 8")

/** Adds the import to the file unless it is there; an added directive goes to [addedImports]. */
fun fixImport(file: KtFile, fqName: String, project: Project, addedImports: MutableList<KtImportDirective>): Unit = TODO("completion: issue 8")

internal class KtorPluginLookupElementDependenciesClosure2(private val file: KtFile, private val element: KtorPluginLookupElement) :
  () -> List<UnifiedDependency> {
  override fun invoke(): List<UnifiedDependency> = TODO("completion: issue 8")
}
