/*
 * Accumulates the parameters for one part of a generated request and renders each into one code
 * line with the given function, in insertion order.
 */
package io.ktor.ide.client.generator.section.parameter

import com.intellij.microservices.client.generator.utils.KotlinClientParameter

open class ParameterSection(private val render: (KotlinClientParameter) -> String) {
  val parameters = mutableListOf<KotlinClientParameter>()

  fun addParameter(parameter: KotlinClientParameter) {
    parameters += parameter
  }

  fun lines(): List<String> = parameters.map(render)
}
