/*
 * Feeds Ktor server routes into the IDE endpoints view and its OpenAPI panel. Each Kotlin file in
 * the filter's scope is a group, and its endpoints come from walking the file's UAST with
 * collectUrlMappingsInside and wrapping each KtorUrlMapping in a KtorOasUrlMapping. The provider
 * is available only when some module depends on io.ktor, and its data counts as stale after any
 * PSI change. Presentation, navigation, URL target and OpenAPI answers all read the same
 * underlying mapping and its PSI element.
 */
package io.ktor.ide

import com.intellij.microservices.endpoints.EndpointType
import com.intellij.microservices.endpoints.EndpointTypes
import com.intellij.microservices.endpoints.EndpointsFilter
import com.intellij.microservices.endpoints.EndpointsProvider
import com.intellij.microservices.endpoints.EndpointsUrlTargetProvider
import com.intellij.microservices.endpoints.FrameworkPresentation
import com.intellij.microservices.oas.OasEndpointPath
import com.intellij.microservices.oas.OasHttpMethod
import com.intellij.microservices.oas.OasOperation
import com.intellij.microservices.oas.OasParameter
import com.intellij.microservices.oas.OasParameterIn
import com.intellij.microservices.oas.OpenApiSpecification
import com.intellij.microservices.url.UrlConstants
import com.intellij.microservices.url.UrlPath
import com.intellij.microservices.url.UrlTargetInfo
import com.intellij.navigation.ItemPresentation
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ModificationTracker
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import javax.swing.Icon
import org.jetbrains.uast.toUElement

class KtorServerEndpointsProvider : EndpointsUrlTargetProvider<PsiFile, KtorOasUrlMapping> {
  override val endpointType: EndpointType = EndpointTypes.HTTP_SERVER_TYPE

  override val presentation: FrameworkPresentation =
    FrameworkPresentation("Ktor", KtorStarterBundle.message("ktor.endpoints.presentation.title"), KtorStarterIcons.Ktor)

  /**
   * Any module in the project with an io.ktor dependency is enough to turn the provider on.
   */
  override fun getStatus(project: Project): EndpointsProvider.Status =
    if (hasKtorLibrary(project)) EndpointsProvider.Status.AVAILABLE else EndpointsProvider.Status.UNAVAILABLE

  /**
   * Tied to the project-wide PSI modification count, so any PSI edit marks the endpoint data as
   * changed.
   */
  override fun getModificationTracker(project: Project): ModificationTracker = object : ModificationTracker {
    override val modificationCount: Long get() = PsiManager.getInstance(project).modificationCount
  }

  override fun getEndpointGroups(project: Project, filter: EndpointsFilter): Iterable<PsiFile> {
    val manager = PsiManager.getInstance(project)
    // Files the PsiManager cannot resolve are dropped, and routes are collected here only to keep
    // files that declare at least one.
    return getKotlinRestrictedScope(filter.scope).files.mapNotNull { manager.findFile(it) }.filter { getEndpoints(it).any() }
  }

  /**
   * collectTags = true also gathers OpenAPI tags, which getOpenApiSpecification later reads back
   * from mapping.tags.
   */
  override fun getEndpoints(group: PsiFile): Iterable<KtorOasUrlMapping> =
    collectUrlMappingsInside(group.toUElement(), collectTags = true).map(::KtorOasUrlMapping)

  /**
   * A mapping with no element counts as valid, because null != false; only an element that exists
   * and was invalidated is rejected.
   */
  override fun isValidEndpoint(group: PsiFile, endpoint: KtorOasUrlMapping): Boolean = endpoint.ktorUrlMapping.element?.isValid != false

  override fun getEndpointPresentation(group: PsiFile, endpoint: KtorOasUrlMapping): ItemPresentation = object : ItemPresentation {
    override val presentableText: String get() = endpoint.ktorUrlMapping.path.fullPresentation
    override val locationString: String? get() = group.name
    override fun getIcon(unused: Boolean): Icon = KtorStarterIcons.Ktor
  }

  override fun getNavigationElement(group: PsiFile, endpoint: KtorOasUrlMapping): PsiElement? = endpoint.ktorUrlMapping.element

  override fun getDocumentationElement(group: PsiFile, endpoint: KtorOasUrlMapping): PsiElement? = endpoint.ktorUrlMapping.element

  /**
   * Only the psi.Element data key is answered, with the route's element; every other key gives
   * null.
   */
  override fun getEndpointData(group: PsiFile, endpoint: KtorOasUrlMapping, dataId: String): Any? =
    endpoint.ktorUrlMapping.element.takeIf { dataId == "psi.Element" }

  override fun getUrlTargetInfo(group: PsiFile, endpoint: KtorOasUrlMapping): Iterable<UrlTargetInfo> {
    val mapping = endpoint.ktorUrlMapping
    return listOf(object : UrlTargetInfo {
      // WebSocket routes advertise the ws schemes and every other method the HTTP ones.
      override val schemes: List<String>
        get() = if (mapping.requestMethod == RequestMethod.WEBSOCKET) UrlConstants.WS_SCHEMES else UrlConstants.HTTP_SCHEMES
      override val path: UrlPath get() = mapping.path
      override val methods: Set<String> get() = setOf(mapping.requestMethod.method)
      override fun resolveToPsiElement(): PsiElement? = mapping.element
    })
  }

  override fun getOpenApiSpecification(group: PsiFile, endpoint: KtorOasUrlMapping): OpenApiSpecification? {
    val mapping = endpoint.ktorUrlMapping
    // Each variable segment becomes a required path parameter, e.g. /users/{id} gives one
    // parameter id, and a variable without a name gets an empty string.
    val parameters = mapping.path.segments.filterIsInstance<UrlPath.PathSegment.Variable>()
      .map { OasParameter(it.variableName ?: "", OasParameterIn.PATH, isRequired = true) }
    // The method string is matched against the OAS enum names exactly; anything without a match is
    // reported as GET.
    val method = OasHttpMethod.entries.firstOrNull { it.name == mapping.requestMethod.method } ?: OasHttpMethod.GET
    // Reading endpoint.responses triggers the lazy response analysis of the route body on first
    // use.
    val operation = OasOperation(method, mapping.tags.map { it.name }, parameters = parameters, responses = endpoint.responses)
    return OpenApiSpecification(listOf(OasEndpointPath(mapping.path.fullPresentation, listOf(operation))))
  }

  override fun shouldShowOpenApiPanel(): Boolean = true
}
