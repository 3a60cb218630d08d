package io.ktor.ide.oas

import com.intellij.microservices.oas.OasSchema
import io.ktor.ide.APPLICATION_CLASSES
import io.ktor.ide.actions.test.TestActionsUtils
import org.jetbrains.kotlin.idea.base.utils.fqname.getFqName
import org.jetbrains.kotlin.psi.KtElement
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.types.KotlinType
import org.jetbrains.uast.toUElement

private const val EXCEPTION_METHOD = "exception"

/**
 * Empty when the node has no UAST form or no Ktor application config encloses it.
 */
fun findStatusPagesMapping(node: KtElement, knownSchemas: Map<String, OasSchema>): Map<TypeDescriptor, List<PartiallyKnownOasResponse>> {
    val currentModule = node.toUElement() ?: return emptyMap()
    val containingAppModule = TestActionsUtils.findKtorApplicationConfig(currentModule) ?: return emptyMap()
    val allIncludedModules = IncludedModulesSearcher.getIncludedApplicationModules(containingAppModule)
    val visitor = StatusPagesVisitor(knownSchemas)
    // One visitor is shared, so mappings from included modules and the containing module
    // accumulate together.
    allIncludedModules.forEach { it.accept(visitor) }
    containingAppModule.accept(visitor)
    return visitor.mapping
}

fun KotlinType?.isApplication(): Boolean {
    return this?.getFqName()?.asString() in APPLICATION_CLASSES
}


/**
* We need to search for StatusPages configuration because of the cases like these:
* application {
*     install(StatusPages) {
*         exception<IllegalStateException, SecondCase> { call, cause ->
*             ...
*         }
*     }
* }
*
* I.e. documentation statement code is not in the same scope/expression as the exception() - so it is cross-expression resolution
*/


fun isStatusPagesConfigExtension(function: KtNamedFunction): Boolean {
    // The receiver is matched by its written text, so a fully qualified receiver type does not
    // match.
    return function.receiverTypeReference?.text == "StatusPagesConfig" &&
            function.containingKtFile.importDirectives.any { it.importedFqName?.asString()?.contains("io.ktor.server.plugins.statuspages") ?: false }
}
