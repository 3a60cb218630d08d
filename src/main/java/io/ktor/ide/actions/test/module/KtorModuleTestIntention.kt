/*
 * Supplies the hooks of a multi-route test intention for Ktor module functions whose first
 * parameter is an Application, targeting MODULE generation. Unlike the route-extension variant,
 * its module lookup always yields a descriptor, and URL mappings come from
 * collectUrlMappingsInside.
 */
package io.ktor.ide.actions.test.module

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiType
import io.ktor.ide.KtorStarterBundle
import io.ktor.ide.KtorUrlMapping
import io.ktor.ide.actions.test.KtorMultiRouteTestIntention
import io.ktor.ide.actions.test.TestActionsUtils
import io.ktor.ide.actions.test.TestGenerationTarget
import io.ktor.ide.collectUrlMappingsInside
import io.ktor.ide.isApplication
import org.jetbrains.uast.UElement
import org.jetbrains.uast.UMethod
import org.jetbrains.uast.getUastParentOfType

abstract class KtorModuleTestIntention : KtorMultiRouteTestIntention(
    text = KtorStarterBundle.message("ktor.create.module.test"),
    generationTarget = TestGenerationTarget.MODULE
) {
    /**
     * Finds the enclosing method whose first parameter is an Application
     */
    override fun getApplicationMethod(psiElement: PsiElement): UMethod? {
        // Non-strict lookup, so a UMethod element is its own candidate.
        val uMethod = psiElement.getUastParentOfType<UMethod>(strict = false) ?: return null
        if (uMethod.parameters.isEmpty()) return null
        val parameterType = uMethod.parameters[0].type as? PsiType ?: return null
        if (! isApplication(parameterType)) return null
        return uMethod
    }

    /**
     * The descriptor built from the method itself is the fallback in two cases: when there is no
     * source PSI, and when the lookup-or-create returns null. The result is therefore never null.
     */
    override fun findModuleFunction(uMethod: UMethod): ModuleMethodDescriptor {
        val findMethod = ModuleMethodDescriptor.fromUMethod(uMethod)
        val project = uMethod.sourcePsi?.project ?: return findMethod
        return TestActionsUtils.findOrCreateApplicationModuleExtension(
            uMethod,
            createExtractMethodDialog(project)
        ) ?: findMethod
    }

    /**
     * The collection is delegated with the flag set to true.
     */
    override fun collectUrlMappings(uElement: UElement?): List<KtorUrlMapping> = collectUrlMappingsInside(uElement, true)
}
