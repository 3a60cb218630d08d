/*
 * Collects per-request function builders and joins them into the text of one Kotlin file,
 * optionally preceded by client imports and a shared HttpClient value.
 */
package io.ktor.ide.client.generator

import io.ktor.ide.client.generator.section.KtorMethodBuilder
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtPsiFactory

private val CLIENT_IMPORTS = listOf(
  "io.ktor.client.*",
  "io.ktor.client.request.*",
  "io.ktor.client.statement.*",
  "io.ktor.http.*",
)

class KtorClientBuilder {
  private val requestBuilders = mutableListOf<KtorMethodBuilder>()

  fun addRequestBuilder(builder: KtorMethodBuilder) {
    requestBuilders += builder
  }

  fun build(factory: KtPsiFactory, boilerplate: Boolean): KtFile {
    // Functions keep the order in which their builders were added and are separated by a blank
    // line; with no builders the text is empty or holds only the boilerplate.
    val functions = requestBuilders.joinToString("\n\n") { it.build() }
    val text = if (boilerplate) {
      CLIENT_IMPORTS.joinToString("") { "import $it\n" } + "\nval client = HttpClient()\n\n" + functions
    } else functions
    return factory.createFile("client.kt", text)
  }
}
