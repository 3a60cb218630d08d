/*
 * Fetches plugin lists and the latest migration from a generator service whose base URL comes from
 * a system property, and decodes the JSON responses. A missing property, an IOException or a
 * non-200 status all become an empty list or null, so callers cannot tell them apart.
 */
package io.ktor.ide.initializr

import io.ktor.ide.initializr.json.KtorMigration
import io.ktor.ide.initializr.json.KtorPluginDescriptor
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.serialization.json.Json

class KtorGeneratorWebAPI {
  private val client = HttpClient.newHttpClient()
  /**
   * Unknown JSON keys are skipped, so extra server fields do not stop decoding.
   */
  private val json = Json { ignoreUnknownKeys = true }

  private fun get(path: String): String? {
    // When the property is unset, no request is made and null is returned.
    val request = HttpRequest.newBuilder(URI((System.getProperty(URL_PROPERTY) ?: return null) + path)).build()
    val response = try {
      client.send(request, HttpResponse.BodyHandlers.ofString())
    } catch (e: IOException) {
      return null
    }
    // Any status other than 200 yields null and the body is dropped.
    return response.body().takeIf { response.statusCode() == 200 }
  }

  fun getPlugins(ktorVersion: String): List<KtorPluginDescriptor> =
    get("/plugins/$ktorVersion")?.let { json.decodeFromString<List<KtorPluginDescriptor>>(it) }.orEmpty()

  fun getLatestMigration(): KtorMigration? = get("/migrations/latest")?.let { json.decodeFromString<KtorMigration>(it) }

  companion object {
    const val URL_PROPERTY = "ktor.generator.url"

    private val instance = KtorGeneratorWebAPI()
    fun getInstance(): KtorGeneratorWebAPI = instance
  }
}
