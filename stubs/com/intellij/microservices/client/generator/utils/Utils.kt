// Stand-in for the host IDE.
package com.intellij.microservices.client.generator.utils

import com.intellij.microservices.oas.*

class KotlinClientParameter(val name: String, val type: String, val originalName: String = name) {
  companion object {
    fun fromOasParameter(parameter: OasParameter): KotlinClientParameter =
      KotlinClientParameter(parameter.name.replace(Regex("[^A-Za-z0-9]+(.?)")) { it.groupValues[1].uppercase() }.replaceFirstChar(Char::lowercaseChar), kotlinType(parameter.schema), parameter.name)

    fun bodyFromOasSchema(mediaType: OasMediaTypeObject): KotlinClientParameter = KotlinClientParameter("body", kotlinType(mediaType.schema))

    private fun kotlinType(schema: OasSchema?): String = schema?.reference?.substringAfterLast('/') ?: when (schema?.type) {
      OasSchemaType.INTEGER -> "Int"
      OasSchemaType.NUMBER -> "Double"
      OasSchemaType.BOOLEAN -> "Boolean"
      OasSchemaType.ARRAY -> "List<${kotlinType(schema.items)}>"
      OasSchemaType.OBJECT -> "Map<String, Any>"
      else -> "String"
    }
  }
}
