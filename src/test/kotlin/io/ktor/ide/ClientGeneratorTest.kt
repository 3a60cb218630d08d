/*
 * Checks the Ktor client generator's preview output for an OpenAPI specification with one path,
 * /users/{user-id}, against exact expected text.
 */
package io.ktor.ide

import com.intellij.ide.plugins.PluginXml
import com.intellij.microservices.client.generator.ClientGenerator
import com.intellij.microservices.client.generator.ClientGeneratorSetting
import com.intellij.microservices.oas.*
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ClientGeneratorTest {
  /**
   * Uses the single registered client generator and fails when the preview is null.
   */
  private fun preview(boilerplate: Boolean, vararg operations: OasOperation) =
    PluginXml.extensions<ClientGenerator>("microservices.clientGenerator").single()
      .generateClientPreview(testProject(), OpenApiSpecification(listOf(OasEndpointPath("/users/{user-id}", operations.toList()))), ClientGeneratorSetting(boilerplate))!!.contentsToString()

  /**
   * Each given media type maps to a schema that references User, so several types give several
   * entries.
   */
  private fun body(vararg types: String) = OasRequestBody(types.associateWith { OasMediaTypeObject(OasSchema(reference = "#/components/schemas/User")) })

  @Test
  fun `a client with boilerplate, each parameter place in its section`() {
    val parameters = listOf(
      OasParameter("user-id", OasParameterIn.PATH, schema = OasSchema(OasSchemaType.INTEGER)),
      OasParameter("limit", OasParameterIn.QUERY, schema = OasSchema(OasSchemaType.INTEGER)),
      OasParameter("X-Trace", OasParameterIn.HEADER),
      OasParameter("session", OasParameterIn.COOKIE),
    )
    assertEquals(
      """
      import io.ktor.client.*
      import io.ktor.client.request.*
      import io.ktor.client.statement.*
      import io.ktor.http.*

      val client = HttpClient()

      suspend fun updateUser(userId: Int, limit: Int, xTrace: String, session: String, body: User): HttpResponse {
      return client.request("/users/${'$'}{userId}") {
      method = HttpMethod.Put
      url {
      parameters.append("limit", limit.toString())
      }
      headers {
      append("X-Trace", xTrace)
      }
      cookie("session", session)
      contentType(ContentType.parse("application/json"))
      setBody(body)
      }
      }
      """.trimIndent(),
      preview(true, OasOperation(OasHttpMethod.PUT, operationId = "updateUser", parameters = parameters, requestBody = body("application/json"))),
    )
  }

  @Test
  fun `without an operation id the method names the function, a body with two media types is left out`() {
    // The first operation has no id and the second only a blank one; both names fall back to the
    // HTTP method plus Request.
    val text = preview(false, OasOperation(OasHttpMethod.GET), OasOperation(OasHttpMethod.POST, operationId = " ", requestBody = body("application/json", "application/xml")))
    assertEquals("suspend fun getRequest(): HttpResponse {|suspend fun postRequest(): HttpResponse {", text.lines().filter { "fun" in it }.joinToString("|"))
    // Neither setBody nor any import appears: the body with two media types is left out, and
    // boilerplate is off.
    assertEquals(listOf(false, false), listOf("setBody", "import").map { it in text })
  }
}
