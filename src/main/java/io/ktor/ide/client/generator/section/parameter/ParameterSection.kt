package io.ktor.ide.client.generator.section.parameter

import com.intellij.microservices.client.generator.utils.KotlinClientParameter

/**
 * The parameters of one place of a request: each is a parameter of the generated function and a
 * line of the request that [render] writes.
 */
open class ParameterSection(private val render: (KotlinClientParameter) -> String) {
  val parameters = mutableListOf<KotlinClientParameter>()

  fun addParameter(parameter: KotlinClientParameter) {
    parameters += parameter
  }

  fun lines(): List<String> = parameters.map(render)
}
