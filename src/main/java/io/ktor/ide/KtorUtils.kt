/*
 * Shared names for recognising Ktor code: routing call names split into intermediate and final
 * sets, fully qualified Ktor class names for several major versions, and the call names for
 * responding, receiving and reading parameters. Helpers build a Kotlin-only search scope,
 * de-duplicate and order route mappings, run work under a progress indicator and render a UrlPath
 * as text.
 */
package io.ktor.ide

import com.intellij.microservices.url.UrlConstants
import com.intellij.microservices.url.UrlPath
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.util.Computable
import com.intellij.psi.search.GlobalSearchScope
import org.jetbrains.kotlin.idea.KotlinLanguage

/**
 * METHOD, HANDLE, WEB_SOCKET and SSE are private to this file and are used elsewhere only through
 * the routing-name collections below.
 */
private const val METHOD = "method"

private const val HANDLE = "handle"

private const val WEB_SOCKET = "webSocket"

private const val SSE = "sse"

/**
 * Names of wrapper calls such as authenticate { } that nest routes yet belong to none of the
 * routing-name sets here.
 */
const val AUTHENTICATE = "authenticate"

const val RATE_LIMIT = "rateLimit"

/**
 * The name of the request call in the old test API, the same call createTestMethodText writes for
 * major versions below 2.
 */
const val HANDLE_REQUEST_METHOD = "handleRequest"

/**
 * Combined so that both HTTP and WebSocket URL schemes count as acceptable.
 */
val ACCEPTABLE_SCHEMES: List<String> = UrlConstants.HTTP_SCHEMES + UrlConstants.WS_SCHEMES

/**
 * Calls that open a nested routing block, as route("/api") { } does in the sample, rather than
 * declaring a handler.
 */
val INTERMEDIATE_ROUTING_METHODS: Collection<String> = listOf(
    "route",
    "param",
    "location",
    METHOD,
)

/**
 * A subset of the intermediate methods: "param" and METHOD are intermediate routing calls but are
 * left out of the route-defining set.
 */
val INTERMEDIATE_ROUTE_DEFINING_ROUTING_METHODS: Collection<String> = listOf(
    "route",
    "location",
)

/**
 * Calls that declare a handler for one HTTP method or protocol; handle { } is a handler without a
 * path of its own.
 */
val FINAL_ROUTING_METHODS: Collection<String> = listOf(
    "get",
    "post",
    "put",
    "head",
    "patch",
    "delete",
    "options",
    WEB_SOCKET,
    HANDLE,
    SSE,
)

/**
 * Only HANDLE is removed, so the other nine final methods, including WEB_SOCKET and SSE, still
 * count as route-defining.
 */
val FINAL_ROUTE_DEFINING_ROUTING_METHODS: Collection<String> = FINAL_ROUTING_METHODS - HANDLE

/**
 * 4 intermediate plus 10 final names give 14 in all, while the route-defining union below has 2
 * plus 9, that is 11.
 */
val ALL_ROUTING_METHODS: Collection<String> = INTERMEDIATE_ROUTING_METHODS + FINAL_ROUTING_METHODS

val ALL_ROUTE_DEFINING_ROUTING_METHODS: Collection<String> =
    INTERMEDIATE_ROUTE_DEFINING_ROUTING_METHODS + FINAL_ROUTE_DEFINING_ROUTING_METHODS

/**
 * mapOf keeps insertion order, so ROUTE_CLASSES lists the class names from the oldest version key
 * to the newest. The keys are only labels here; just the values are exposed.
 */
private val ROUTE_CLASSES_BY_VERSION: Map<String, String> = mapOf(
    "1.0.0" to "io.ktor.routing.Route",
    "2.0.0" to "io.ktor.server.routing.Route",
    "3.0.0" to "io.ktor.server.routing.RoutingBuilder",
)

/**
 * Root routing class names, in the same version order as ROUTE_CLASSES_BY_VERSION.
 */
private val ROUTING_CLASSES_BY_VERSION: Map<String, String> = mapOf(
    "1.0.0" to "io.ktor.routing.Routing",
    "2.0.0" to "io.ktor.server.routing.Routing",
    "3.0.0" to "io.ktor.server.routing.RootRoutingBuilder",
)

/**
 * A view over the map values in insertion order, used for membership tests on canonical type text.
 */
val ROUTE_CLASSES: Collection<String> = ROUTE_CLASSES_BY_VERSION.values

val ROUTING_CLASSES: Collection<String> = ROUTING_CLASSES_BY_VERSION.values

/**
 * Both package spellings of Application, compared by canonical text in isApplication.
 */
val APPLICATION_CLASSES: Collection<String> = listOf(
    "io.ktor.application.Application",
    "io.ktor.server.application.Application",
)

const val ROUTING_METHOD: String = "routing"

const val KTOR_HTTP_CLIENT = "io.ktor.client.HttpClient"

const val KTOR_HTTP_CLIENT_CONFIG = "io.ktor.client.HttpClientConfig"

const val KTOR_TEST_APPLICATION_ENGINE = "io.ktor.server.testing.TestApplicationEngine"

const val KOTLIN_NOTHING = "kotlin.Nothing"

const val KTOR_CALL_PARAMETERS_CLASS = "io.ktor.http.Parameters"

const val KTOR_HEADERS_CLASS = "io.ktor.http.Headers"

val KTOR_COOKIES_CLASSES: Collection<String> = listOf(
    "io.ktor.server.request.RequestCookies",
    "io.ktor.request.RequestCookies",
)

/**
 * Names of the calls that read from a Parameters object; call.parameters["id"] is an operator call
 * to get.
 */
const val KTOR_CALL_PARAMETERS_GET = "get"

const val KTOR_CALL_PARAMETERS_GET_OR_FAIL = "getOrFail"

const val KTOR_CALL_PARAMETERS_QUERY_CALL = "queryParameters"

const val KTOR_CALL_PARAMETERS_GET_ALL = "getAll"

const val FULL_URL_PARAM: String = "urlString"

/**
 * The parameter name getPathSegments looks for, both as a named argument and by its position in
 * the called function.
 */
const val PATH_PARAM: String = "path"

/**
 * Annotations that mark typed route classes; getPathSegments compares only their simple names.
 */
val LOCATION_ANNOTATION_FQNAMES: Collection<String> = listOf(
    "io.ktor.locations.Location",
    "io.ktor.server.locations.Location",
    "io.ktor.resources.Resource",
)

const val LOCATION_PATH_PARAM: String = "path"

/**
 * The same collection object as LOCATION_ANNOTATION_FQNAMES, under a second name.
 */
val TYPED_ROUTES_ANNOTATIONS: Collection<String> = LOCATION_ANNOTATION_FQNAMES

const val APPLICATION_CALL_CLASS = "io.ktor.server.application.ApplicationCall"

/**
 * The generic arguments are written with no space after the comma, so anything comparing against
 * this text must use the same spelling.
 */
const val CALL_PIPELINE_CONTEXT_CLASS: String =
    "io.ktor.util.pipeline.PipelineContext<kotlin.Unit,$APPLICATION_CALL_CLASS>"

/**
 * Spelled without a space like CALL_PIPELINE_CONTEXT_CLASS, but with io.ktor.application in place
 * of io.ktor.server.application.
 */
const val OLD_CALL_PIPELINE_CONTEXT_CLASS = "io.ktor.util.pipeline.PipelineContext<kotlin.Unit,io.ktor.application.ApplicationCall>"

const val OLD_APPLICATION_CALL_CLASS = "io.ktor.application.ApplicationCall"

const val STATUS_PAGES_PACKAGE: String = "io.ktor.server.plugins.statuspages"

const val STATUS_PAGES_CONFIG: String = "StatusPagesConfig"

/**
 * Evaluates to io.ktor.server.plugins.statuspages.StatusPagesConfig.
 */
const val STATUS_PAGES_CONFIG_FQNAME: String = "$STATUS_PAGES_PACKAGE.$STATUS_PAGES_CONFIG"

const val STATUS_PAGES_PLUGIN: String = "StatusPages"

const val KTOR_RESPOND_HTML: String = "respondHtml"

const val KTOR_RESPOND_NULLABLE: String = "respondNullable"

const val KTOR_RESPOND_REDIRECT: String = "respondRedirect"

const val KTOR_RESPOND_BYTES_WRITER: String = "respondBytesWriter"

const val KTOR_RESPOND_BYTES: String = "respondBytes"

const val KTOR_RESPOND_TEXT: String = "respondText"

const val KTOR_RESPOND_FILE: String = "respondFile"

const val KTOR_RESPOND: String = "respond"

/**
 * All eight respond call names above in one collection, for membership checks.
 */
val KTOR_ALL_RESPOND_METHODS: Collection<String> = listOf(
    KTOR_RESPOND,
    KTOR_RESPOND_TEXT,
    KTOR_RESPOND_BYTES,
    KTOR_RESPOND_REDIRECT,
    KTOR_RESPOND_NULLABLE,
    KTOR_RESPOND_HTML,
    KTOR_RESPOND_BYTES_WRITER,
    KTOR_RESPOND_FILE,
)

const val KTOR_RECEIVE: String = "receive"

const val KTOR_CONTENT_TYPE = "io.ktor.http.ContentType"

const val KTOR_STATUS_CODE = "io.ktor.http.HttpStatusCode"

const val KTOR_INCLUDE_CLIENT_PLUGINS_HEADER = "include-client-plugins"

/**
 * If Kotlin has no associated file type, the scope is returned unrestricted rather than narrowed
 * to nothing.
 */
fun getKotlinRestrictedScope(originalScope: GlobalSearchScope): GlobalSearchScope {
    val kotlinFileType = KotlinLanguage.INSTANCE.associatedFileType ?: return originalScope
    // Keeps only files of the Kotlin file type within the original scope; getEndpointGroups
    // iterates this result.
    return GlobalSearchScope.getScopeRestrictedByFileTypes(originalScope, kotlinFileType)
}

/**
 * Duplicates are removed by equals before sorting. Mappings are ordered by origin function name,
 * and compareBy puts a null name first. Ties are then broken by request method name, and the
 * stable sort keeps any remaining ties in input order.
 */
fun List<KtorUrlMapping>.uniqueAndSorted(): List<KtorUrlMapping> =
    distinct().sortedWith(
        compareBy<KtorUrlMapping> { it.functionResolveResult.originFunction?.name }
            .thenBy { it.requestMethod.name }
    )

/**
 * When an indicator is already running, the computation reuses it on the current thread. Otherwise
 * it runs synchronously under a fresh EmptyProgressIndicator, so code inside always sees an
 * indicator.
 */
fun <V> withProgress(callable: Computable<V>): V {
    val currentProgressIndicator = ProgressManager.getInstance().progressIndicator
    return if (currentProgressIndicator != null && currentProgressIndicator.isRunning) {
        callable.compute()
    } else {
        // runProcess returns the value that the callable computes under the new indicator.
        ProgressManager.getInstance().runProcess(callable, EmptyProgressIndicator())
    }
}

/**
 * Renders variables in the full-path style; endpoint presentation, OpenAPI path keys, test request
 * paths and KtorUrlMapping.toString all use this text.
 */
val UrlPath.fullPresentation: String
    get() = getPresentation(UrlPath.FULL_PATH_VARIABLE_PRESENTATION)
