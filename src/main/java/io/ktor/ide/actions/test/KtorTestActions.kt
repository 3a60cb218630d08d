/*
 * Concrete classes that supply the dialogs the abstract test intentions and the route test action
 * ask for. They all use ExtractApplicationModuleDialog for extracting a module and
 * KtorMultiRouteTestDialog for picking routes.
 */
package io.ktor.ide.actions.test

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiPackage
import io.ktor.ide.KtorUrlMapping
import io.ktor.ide.actions.test.extension.KtorRouteExtensionTestIntention
import io.ktor.ide.actions.test.module.KtorModuleTestIntention
import io.ktor.ide.actions.test.route.GenerateRouteTestAction
import io.ktor.ide.actions.test.route.KtorRouteTestDialog
import io.ktor.ide.inspections.ExtractApplicationModuleDialog

/**
 * Module test intention built on these default dialogs.
 */
class KtorModuleTestIntentionImpl : KtorModuleTestIntention() {
  override fun createExtractMethodDialog(project: Project) = ExtractApplicationModuleDialog(project)

  override fun createMultiRouteTestDialog(project: Project, moduleName: String, mappings: List<KtorUrlMapping>, srcPackage: PsiPackage?) =
    KtorMultiRouteTestDialog(project, moduleName, mappings, srcPackage)
}

/**
 * Route extension test intention, with the same default dialogs as the module test intention.
 */
class KtorRouteExtensionTestIntentionImpl : KtorRouteExtensionTestIntention() {
  override fun createExtractMethodDialog(project: Project) = ExtractApplicationModuleDialog(project)

  override fun createMultiRouteTestDialog(project: Project, moduleName: String, mappings: List<KtorUrlMapping>, srcPackage: PsiPackage?) =
    KtorMultiRouteTestDialog(project, moduleName, mappings, srcPackage)
}

/**
 * The action the multi-route intention calls for each selected route; its single-route dialog
 * takes the route and the HTTP method name.
 */
class KtorGenerateRouteTestAction : GenerateRouteTestAction() {
  override fun createTestDialog(project: Project, route: String, methodName: String) = KtorRouteTestDialog(project, route, methodName)

  override fun createExtractMethodDialog(project: Project) = ExtractApplicationModuleDialog(project)

  override fun createMultiRouteTestDialog(project: Project, moduleName: String, mappings: List<KtorUrlMapping>, srcPackage: PsiPackage?) =
    KtorMultiRouteTestDialog(project, moduleName, mappings, srcPackage)
}
