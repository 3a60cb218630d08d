/*
 * Exposes only the websocket routes of a Ktor server as a separate endpoint type in the IDE's
 * endpoints view. It builds on KtorServerEndpointsProvider: getEndpoints takes that provider's
 * mappings for a file and keeps those whose request method is WEBSOCKET. Groups, presentation,
 * navigation, documentation, OpenAPI data, URL targets, validity, status and modification tracking
 * are forwarded unchanged. Each mapping listed here is therefore one the server provider also
 * yields, and its details come from the server provider's logic.
 */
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

class KtorWebsocketEndpointsProvider : EndpointsUrlTargetProvider<PsiFile, KtorOasUrlMapping> {
  /**
   * Receives every forwarded call except getEndpoints; it is a separate instance from
   * baseProvider, so the mappings it is handed were produced by the other instance.
   */
  private val serverProvider = KtorServerEndpointsProvider()
  private val baseProvider = KtorServerEndpointsProvider()
  override fun getDocumentationElement(group: PsiFile, endpoint: KtorOasUrlMapping): PsiElement? {
    return serverProvider.getDocumentationElement(group, endpoint)
  }
  override fun getEndpointData(group: PsiFile, endpoint: KtorOasUrlMapping, dataId: String): Any? {
    return serverProvider.getEndpointData(group, endpoint, dataId)
  }
  override fun getEndpointGroups(project: Project, filter: EndpointsFilter): Iterable<PsiFile> {
    // Groups are not filtered, so a file whose routes use only other methods still appears as a
    // group, with an empty endpoint list.
    return serverProvider.getEndpointGroups(project, filter)
  }
  override fun getEndpointPresentation(group: PsiFile, endpoint: KtorOasUrlMapping): ItemPresentation {
    return serverProvider.getEndpointPresentation(group, endpoint)
  }
  override val endpointType: EndpointType = EndpointTypes.WEBSOCKET_SERVER_TYPE
  override fun getEndpoints(group: PsiFile): Iterable<KtorOasUrlMapping> {
    // Matching is on the request method alone; path and other mapping fields pass through
    // untouched.
    return baseProvider.getEndpoints(group).filter { it.ktorUrlMapping.requestMethod == RequestMethod.WEBSOCKET }
  }
  override fun getModificationTracker(project: Project): ModificationTracker {
    // Sharing the server provider's tracker means this view refreshes whenever the server
    // endpoints change.
    return serverProvider.getModificationTracker(project)
  }
  override fun getNavigationElement(group: PsiFile, endpoint: KtorOasUrlMapping): PsiElement? {
    return serverProvider.getNavigationElement(group, endpoint)
  }
  override fun getOpenApiSpecification(group: PsiFile, endpoint: KtorOasUrlMapping): OpenApiSpecification? {
    return serverProvider.getOpenApiSpecification(group, endpoint)
  }
  override fun getStatus(project: Project): EndpointsProvider.Status {
    return serverProvider.getStatus(project)
  }
  override fun getUrlTargetInfo(group: PsiFile, endpoint: KtorOasUrlMapping): Iterable<UrlTargetInfo> {
    return serverProvider.getUrlTargetInfo(group, endpoint)
  }
  override fun isValidEndpoint(group: PsiFile, endpoint: KtorOasUrlMapping): Boolean {
    return serverProvider.isValidEndpoint(group, endpoint)
  }
  override fun shouldShowOpenApiPanel(): Boolean {
    return serverProvider.shouldShowOpenApiPanel()
  }

  /**
   * Uses its own framework id and localized title, so the websocket endpoints get a separate
   * entry, while the icon is the same Ktor one.
   */
  override val presentation: FrameworkPresentation =
    FrameworkPresentation("Ktor-Websockets", KtorStarterBundle.message("ktor.endpoints.websockets.presentation.title"), KtorStarterIcons.Ktor)
}
