// Stand-in for the project generator's web API.
package generator

import com.sun.net.httpserver.HttpServer
import io.ktor.ide.initializr.KtorGeneratorWebAPI
import java.net.*
import kotlinx.serialization.json.*

fun startGenerator(): HttpServer {
  val data = Json.parseToJsonElement(object {}.javaClass.getResource("/generator/generator.json")!!.readText())
  val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
  server.createContext("/") { exchange ->
    val body = exchange.requestURI.path.split('/').filter { it.isNotEmpty() }.fold<String, JsonElement?>(data) { element, key -> (element as? JsonObject)?.get(key) }?.toString()?.toByteArray()
    exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
    exchange.responseBody.use { out -> body?.let(out::write) }
  }
  server.start()
  System.setProperty(KtorGeneratorWebAPI.URL_PROPERTY, "http://${server.address.hostString}:${server.address.port}")
  return server
}
