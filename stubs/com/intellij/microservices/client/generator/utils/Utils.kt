// Stand-in for the host IDE, not the host itself.
package com.intellij.microservices.client.generator.utils

import com.intellij.microservices.oas.OasMediaTypeObject
import com.intellij.microservices.oas.OasParameter

/** A parameter of a generated Kotlin function: its name and type. */
class KotlinClientParameter(val name: String, val type: String, val originalName: String = name) {
  companion object {
    fun fromOasParameter(parameter: OasParameter): KotlinClientParameter = TODO("client generation: issue 5")
    fun bodyFromOasSchema(mediaType: OasMediaTypeObject): KotlinClientParameter = TODO("client generation: issue 5")
  }
}
