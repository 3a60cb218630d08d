// Stand-in for the host IDE.
package com.intellij.microservices.endpoints

import com.intellij.microservices.oas.OpenApiSpecification
import com.intellij.microservices.url.UrlTargetInfo
import com.intellij.navigation.ItemPresentation
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ModificationTracker
import com.intellij.psi.PsiElement
import com.intellij.psi.search.GlobalSearchScope
import javax.swing.Icon

data class EndpointType(val queryTag: String)

object EndpointTypes {
  val HTTP_SERVER_TYPE = EndpointType("HTTP-Server")
  val WEBSOCKET_SERVER_TYPE = EndpointType("WebSocket-Server")
}

class FrameworkPresentation(val queryTag: String, val title: String, val icon: Icon?)

class EndpointsFilter(val scope: GlobalSearchScope)

interface EndpointsProvider<G : Any, E : Any> {
  enum class Status { UNAVAILABLE, AVAILABLE, HAS_ENDPOINTS }

  val endpointType: EndpointType
  val presentation: FrameworkPresentation
  fun getStatus(project: Project): Status
  fun getModificationTracker(project: Project): ModificationTracker
  fun getEndpointGroups(project: Project, filter: EndpointsFilter): Iterable<G>
  fun getEndpoints(group: G): Iterable<E>
  fun isValidEndpoint(group: G, endpoint: E): Boolean
  fun getEndpointPresentation(group: G, endpoint: E): ItemPresentation
  fun getNavigationElement(group: G, endpoint: E): PsiElement?
  fun getDocumentationElement(group: G, endpoint: E): PsiElement?
  fun getEndpointData(group: G, endpoint: E, dataId: String): Any?
}

interface EndpointsUrlTargetProvider<G : Any, E : Any> : EndpointsProvider<G, E> {
  fun getUrlTargetInfo(group: G, endpoint: E): Iterable<UrlTargetInfo>
  fun getOpenApiSpecification(group: G, endpoint: E): OpenApiSpecification?
  fun shouldShowOpenApiPanel(): Boolean
}
