// Stand-in for the host IDE.
package com.intellij.microservices.oas

class OpenApiSpecification(val paths: List<OasEndpointPath>)

class OasEndpointPath(val path: String, val operations: List<OasOperation>)

enum class OasHttpMethod {
  GET, POST, PUT, PATCH, DELETE, HEAD, OPTIONS, TRACE;
  val methodName: String get() = name.lowercase()
}

class OasOperation(val method: OasHttpMethod, val tags: List<String> = emptyList(), val operationId: String? = null, val parameters: List<OasParameter> = emptyList(), val requestBody: OasRequestBody? = null, val responses: List<OasResponse> = emptyList())

enum class OasParameterIn { PATH, QUERY, HEADER, COOKIE }

class OasParameter(val name: String, val inPlace: OasParameterIn, val isRequired: Boolean = false, val schema: OasSchema? = null)

class OasRequestBody(val content: Map<String, OasMediaTypeObject>)

class OasResponse(val code: String, val description: String?, val content: Map<String, OasMediaTypeObject> = emptyMap(), val headers: List<OasHeader> = emptyList())

class OasHeader(val name: String, val schema: OasSchema?)

class OasMediaTypeObject(val schema: OasSchema? = null, val examples: Map<String, OasExample> = emptyMap())

enum class OasSchemaType {
  STRING, INTEGER, NUMBER, BOOLEAN, ARRAY, OBJECT;
  val value: String get() = name.lowercase()
}

class OasSchema(val type: OasSchemaType? = null, val items: OasSchema? = null, val properties: Map<String, OasSchema> = emptyMap(), val reference: String? = null)

class OasTag(val name: String)

sealed interface OasValue

class OasStringValue(val value: String) : OasValue

class OasObjectValue(val properties: Map<String, OasValue>) : OasValue

class OasArrayValue(val items: List<OasValue>) : OasValue

class OasExample(val summary: String?, val description: String?, val value: OasValue?) {
  class Builder(private val value: OasValue) {
    fun build() = OasExample(null, null, value)
  }
}
