/*
 * Exposes Ktor server routes as HTTP endpoints by wrapping two KtorServerEndpointsProvider
 * instances. Every query is forwarded unchanged to delegate, except the endpoint type, the
 * presentation and the endpoint list, which come from baseProvider. The endpoint list is the only
 * place where the results differ: WebSocket routes are removed from it.
 */
package io.ktor.ide

import com.intellij.microservices.endpoints.EndpointType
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

/**
 * Groups are PSI files and endpoints are KtorOasUrlMapping values, matching the wrapped provider's
 * type parameters so each call can be passed straight through.
 */
internal class KtorHttpServerEndpointsProvider : EndpointsUrlTargetProvider<PsiFile, KtorOasUrlMapping> {

  /**
   * Answers every per-group and per-endpoint query except endpoint listing, along with status,
   * groups and the modification tracker.
   */
  private val delegate = KtorServerEndpointsProvider()
  private val baseProvider = KtorServerEndpointsProvider()
  /**
   * Copied once at construction, so this value is fixed for the lifetime of the provider.
   */
  override val endpointType: EndpointType = baseProvider.endpointType

  override fun getDocumentationElement(group: PsiFile, endpoint: KtorOasUrlMapping): PsiElement? {
    return delegate.getDocumentationElement(group, endpoint)
  }

  override fun getEndpointData(
    group: PsiFile,
    endpoint: KtorOasUrlMapping,
    dataId: String,
  ): Any? {
    return delegate.getEndpointData(group, endpoint, dataId)
  }

  /**
   * Groups are not filtered, so a file whose only routes are WebSockets still appears as a group,
   * with an empty endpoint list.
   */
  override fun getEndpointGroups(project: Project, filter: EndpointsFilter): Iterable<PsiFile> {
    return delegate.getEndpointGroups(project, filter)
  }

  override fun getEndpointPresentation(group: PsiFile, endpoint: KtorOasUrlMapping): ItemPresentation {
    return delegate.getEndpointPresentation(group, endpoint)
  }

  override fun getModificationTracker(project: Project): ModificationTracker {
    return delegate.getModificationTracker(project)
  }

  override fun getNavigationElement(group: PsiFile, endpoint: KtorOasUrlMapping): PsiElement? {
    return delegate.getNavigationElement(group, endpoint)
  }

  override fun getOpenApiSpecification(group: PsiFile, endpoint: KtorOasUrlMapping): OpenApiSpecification? {
    return delegate.getOpenApiSpecification(group, endpoint)
  }

  override fun getStatus(project: Project): EndpointsProvider.Status {
    return delegate.getStatus(project)
  }

  override fun getUrlTargetInfo(group: PsiFile, endpoint: KtorOasUrlMapping): Iterable<UrlTargetInfo> {
    return delegate.getUrlTargetInfo(group, endpoint)
  }

  override fun isValidEndpoint(group: PsiFile, endpoint: KtorOasUrlMapping): Boolean {
    return delegate.isValidEndpoint(group, endpoint)
  }

  override fun shouldShowOpenApiPanel(): Boolean {
    return delegate.shouldShowOpenApiPanel()
  }

  override val presentation: FrameworkPresentation = baseProvider.presentation

  /**
   * Only this list is narrowed. For example, if the base provider yields a GET route and a
   * WEBSOCKET route, only the GET route is returned.
   */
  override fun getEndpoints(group: PsiFile): Iterable<KtorOasUrlMapping> {
    val basicEndpoints = baseProvider.getEndpoints(group)
    return basicEndpoints.filter { it.ktorUrlMapping.requestMethod != RequestMethod.WEBSOCKET }
  }
}
