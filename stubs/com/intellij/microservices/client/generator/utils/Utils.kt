// Stand-in for the host IDE, not the host itself.
package com.intellij.microservices.client.generator.utils

import com.intellij.microservices.oas.*

class KotlinClientParameter(val name: String, val type: String, val originalName: String = name) {
  companion object {
    fun fromOasParameter(parameter: OasParameter): KotlinClientParameter = TODO("client generation: issue 5")
    fun bodyFromOasSchema(mediaType: OasMediaTypeObject): KotlinClientParameter = TODO("client generation: issue 5")
  }
}
