package io.ktor.ide

import com.intellij.microservices.endpoints.EndpointType
import com.intellij.microservices.endpoints.EndpointTypes
import com.intellij.microservices.endpoints.EndpointsFilter
import com.intellij.microservices.endpoints.EndpointsProvider
import com.intellij.microservices.endpoints.EndpointsUrlTargetProvider
import com.intellij.microservices.endpoints.FrameworkPresentation
import com.intellij.microservices.oas.OpenApiSpecification
import com.intellij.microservices.url.UrlTargetInfo
import com.intellij.navigation.ItemPresentation
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ModificationTracker
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

/** The Ktor server routes of a project: a group per Kotlin file that defines routes. */
class KtorServerEndpointsProvider : EndpointsUrlTargetProvider<PsiFile, KtorOasUrlMapping> {
  override val endpointType: EndpointType = EndpointTypes.HTTP_SERVER_TYPE

  override val presentation: FrameworkPresentation =
    FrameworkPresentation("Ktor", KtorStarterBundle.message("ktor.endpoints.presentation.title"), KtorStarterIcons.Ktor)

  override fun getStatus(project: Project): EndpointsProvider.Status = TODO("endpoints: issue 3")

  override fun getModificationTracker(project: Project): ModificationTracker = TODO("endpoints: issue 3")

  override fun getEndpointGroups(project: Project, filter: EndpointsFilter): Iterable<PsiFile> = TODO("endpoints: issue 3")

  override fun getEndpoints(group: PsiFile): Iterable<KtorOasUrlMapping> = TODO("endpoints: issue 3")

  override fun isValidEndpoint(group: PsiFile, endpoint: KtorOasUrlMapping): Boolean = TODO("endpoints: issue 3")

  override fun getEndpointPresentation(group: PsiFile, endpoint: KtorOasUrlMapping): ItemPresentation = TODO("endpoints: issue 3")

  override fun getNavigationElement(group: PsiFile, endpoint: KtorOasUrlMapping): PsiElement? = TODO("endpoints: issue 3")

  override fun getDocumentationElement(group: PsiFile, endpoint: KtorOasUrlMapping): PsiElement? = TODO("endpoints: issue 3")

  override fun getEndpointData(group: PsiFile, endpoint: KtorOasUrlMapping, dataId: String): Any? = TODO("endpoints: issue 3")

  override fun getUrlTargetInfo(group: PsiFile, endpoint: KtorOasUrlMapping): Iterable<UrlTargetInfo> = TODO("endpoints: issue 3")

  override fun getOpenApiSpecification(group: PsiFile, endpoint: KtorOasUrlMapping): OpenApiSpecification? = TODO("OpenAPI: issue 4")

  override fun shouldShowOpenApiPanel(): Boolean = true
}
