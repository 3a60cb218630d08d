/*
 * Renders one suspend Kotlin function that performs a Ktor client request. Each ParameterSection
 * holds the parameters for one place (path, query, header, cookie or body) together with a
 * renderer for its code line. build() joins the sections into the signature, a URL with path
 * placeholders filled in, and the request block.
 */
package io.ktor.ide.client.generator.section

import com.intellij.microservices.client.generator.utils.KotlinClientParameter
import io.ktor.ide.client.generator.section.parameter.ParameterSection

private fun KotlinClientParameter.asText() = if (type == "String") name else "$name.toString()"

class BodySection : ParameterSection({ "setBody(${it.name})" }) {
  var contentType: String? = null
    private set

  fun addContentType(contentType: String) {
    this.contentType = contentType
  }
}

class KtorMethodBuilder(private val method: String, private val functionName: String, private val path: String) {
  /**
   * Path parameters render no lines; they only replace placeholders in the URL.
   */
  val urlBuilder = ParameterSection { "" }
  val urlSection = ParameterSection { "parameters.append(\"${it.originalName}\", ${it.asText()})" }
  val headerSection = ParameterSection { "append(\"${it.originalName}\", ${it.asText()})" }
  val cookieSection = ParameterSection { "cookie(\"${it.originalName}\", ${it.asText()})" }
  val bodySection = BodySection()

  fun build(): String {
    val parameters = listOf(urlBuilder, urlSection, headerSection, cookieSection, bodySection).flatMap { it.parameters }
    // Each {originalName} in the path becomes a Kotlin string template of the parameter's name;
    // for example, /users/{user-id} with name userId becomes /users/${userId}.
    val url = urlBuilder.parameters.fold(path) { url, it -> url.replace("{${it.originalName}}", "\${${it.name}}") }
    // The request block has a fixed order: url block, headers block, cookies, content type, then
    // body. Empty query and header sections emit no block.
    val request = buildList {
      if (urlSection.parameters.isNotEmpty()) add("url {\n${urlSection.lines().joinToString("\n")}\n}")
      if (headerSection.parameters.isNotEmpty()) add("headers {\n${headerSection.lines().joinToString("\n")}\n}")
      addAll(cookieSection.lines())
      bodySection.contentType?.let { add("contentType(ContentType.parse(\"$it\"))") }
      addAll(bodySection.lines())
    }
    // The method is lowercased and then capitalised, so PUT becomes HttpMethod.Put. Signature
    // parameters follow section order: path, query, header, cookie, body.
    return "suspend fun $functionName(${parameters.joinToString(", ") { "${it.name}: ${it.type}" }}): HttpResponse {\n" +
      "return client.request(\"$url\") {\nmethod = HttpMethod.${method.lowercase().replaceFirstChar { it.uppercase() }}\n" +
      request.joinToString("") { "$it\n" } + "}\n}"
  }
}
