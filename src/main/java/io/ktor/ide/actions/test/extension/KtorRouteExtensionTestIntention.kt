/*
 * Supplies the hooks of a multi-route test intention for routes declared in a function whose first
 * parameter is a Route or Routing, targeting EXTENSION_ROUTE generation. It finds the enclosing
 * method, resolves or creates the module extension through TestActionsUtils, and collects URL
 * mappings by visiting the UAST element with KtorRoutingVisitor.
 */
package io.ktor.ide.actions.test.extension

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiType
import io.ktor.ide.KtorRoutingVisitor
import io.ktor.ide.KtorStarterBundle
import io.ktor.ide.KtorUrlMapping
import io.ktor.ide.actions.test.KtorMultiRouteTestIntention
import io.ktor.ide.actions.test.TestActionsUtils
import io.ktor.ide.actions.test.TestGenerationTarget
import io.ktor.ide.actions.test.module.ModuleMethodDescriptor
import io.ktor.ide.isRoute
import io.ktor.ide.isRouting
import org.jetbrains.uast.UElement
import org.jetbrains.uast.UMethod
import org.jetbrains.uast.getUastParentOfType

abstract class KtorRouteExtensionTestIntention : KtorMultiRouteTestIntention(
    text = KtorStarterBundle.message("ktor.create.extension.test"),
    generationTarget = TestGenerationTarget.EXTENSION_ROUTE
) {

    /**
     * Finds the enclosing method whose first parameter is a Route or Routing
     */
    override fun getApplicationMethod(psiElement: PsiElement): UMethod? {
        // strict = false lets the element itself count when it is already a UMethod.
        val uMethod = psiElement.getUastParentOfType<UMethod>(strict = false) ?: return null
        if (uMethod.parameters.isEmpty()) return null
        // A parameter type that is not a PsiType rejects the method, as an empty parameter list
        // does.
        val parameterType = uMethod.parameters[0].type as? PsiType ?: return null
        if (! (isRoute(parameterType) || isRouting(parameterType))) return null
        return uMethod

    }

    /**
     * Returns null when the method has no source PSI. It may also return null when the
     * lookup-or-create returns null, because no fallback is given here.
     */
    override fun findModuleFunction(uMethod: UMethod): ModuleMethodDescriptor? {
        val project = uMethod.sourcePsi?.project ?: return null
        return TestActionsUtils.findOrCreateApplicationModuleExtension(uMethod, createExtractMethodDialog(project))
    }

    override fun collectUrlMappings(uElement: UElement?): List<KtorUrlMapping> {
        val visitor = KtorRoutingVisitor()
        // With a null element nothing is visited, and the visitor's sorted mappings are returned
        // as they stand.
        uElement?.accept(visitor)
        return visitor.sortedMappings
    }
}
