package io.ktor.ide.initializr

import io.ktor.ide.initializr.json.KtorMigration
import io.ktor.ide.initializr.json.KtorPluginDescriptor
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.serialization.json.Json

/** Client of the project generator's web API, at the address of the [URL_PROPERTY] setting. */
class KtorGeneratorWebAPI {
  private val client = HttpClient.newHttpClient()
  private val json = Json { ignoreUnknownKeys = true }

  /** The body of the answer to a GET of [path]; null when the address is unset, unreachable or answers no data. */
  private fun get(path: String): String? {
    val base = System.getProperty(URL_PROPERTY) ?: return null
    val response = try {
      client.send(HttpRequest.newBuilder(URI("$base$path")).build(), HttpResponse.BodyHandlers.ofString())
    } catch (e: IOException) {
      return null
    }
    return response.body().takeIf { response.statusCode() == 200 }
  }

  fun getPlugins(ktorVersion: String): List<KtorPluginDescriptor> =
    get("/plugins/$ktorVersion")?.let { json.decodeFromString<List<KtorPluginDescriptor>>(it) }.orEmpty()

  fun getLatestMigration(): KtorMigration? = get("/migrations/latest")?.let { json.decodeFromString<KtorMigration>(it) }

  companion object {
    /** The system property that holds the generator's base address. */
    const val URL_PROPERTY = "ktor.generator.url"

    private val instance = KtorGeneratorWebAPI()
    fun getInstance(): KtorGeneratorWebAPI = instance
  }
}
