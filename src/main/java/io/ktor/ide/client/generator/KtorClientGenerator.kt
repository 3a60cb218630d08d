/*
 * Builds a Ktor client preview from an OpenAPI specification. Each operation becomes a
 * KtorMethodBuilder, and its parameters are sent to a section chosen by their location. A request
 * body is added only when it has exactly one content type. All builders are fed into one
 * KtorClientBuilder, which renders Kotlin text into an in-memory file. A build failure carrying
 * attachments is logged and yields no preview.
 */
package io.ktor.ide.client.generator

import com.intellij.microservices.client.generator.ClientGenerator
import com.intellij.microservices.client.generator.ClientGeneratorSetting
import com.intellij.microservices.client.generator.WithBoilerplate
import com.intellij.microservices.client.generator.utils.KotlinClientParameter
import com.intellij.microservices.oas.OasOperation
import com.intellij.microservices.oas.OasParameter
import com.intellij.microservices.oas.OasParameterIn
import com.intellij.microservices.oas.OasRequestBody
import com.intellij.microservices.oas.OpenApiSpecification
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile
import io.ktor.ide.KtorStarterBundle
import io.ktor.ide.client.generator.section.KtorMethodBuilder
import io.ktor.ide.client.generator.section.parameter.ParameterSection
import org.jetbrains.kotlin.idea.KotlinLanguage
import org.jetbrains.kotlin.psi.KtPsiFactory
import org.jetbrains.kotlin.utils.KotlinExceptionWithAttachments

class KtorClientGenerator : ClientGenerator, WithBoilerplate {

    override fun getTitle(): String = KtorStarterBundle.message("ktor.client.generator.title")

    override fun generateClientPreview(
        project: Project,
        openApiSpecification: OpenApiSpecification,
        clientGeneratorSettings: ClientGeneratorSetting
    ): VirtualFile? {
        // Operations are flattened across every path in specification order, and each one is
        // paired with the path string it belongs to.
        val methods = openApiSpecification.paths.flatMap { path ->
            path.operations.map {
                generateClientOperation(it, path.path)
            }

        }

        val builder = KtorClientBuilder()
        methods.forEach { builder.addRequestBuilder(it) }

        // Only KotlinExceptionWithAttachments is caught: it is logged with its attachments and
        // turned into a null preview, while any other exception propagates.
        return try {
            val responseClientFunctions = builder.build(
                KtPsiFactory(project),
                clientGeneratorSettings.boilerplate
            )

            // The file exists only in memory, and its type is looked up from the Kotlin language
            // so the preview is treated as Kotlin source.
            LightVirtualFile(
                "client-preview",
                FileTypeManager.getInstance()
                    .findFileTypeByLanguage(KotlinLanguage.INSTANCE),
                responseClientFunctions.text
            )

        } catch (e: KotlinExceptionWithAttachments) {
            Logger.getInstance(KtorClientGenerator::class.java)
                .error("Error during client generation", *e.attachments)

            null

        }
    }

    private fun generateClientOperation(
        operation: OasOperation,
        path: String
    ): KtorMethodBuilder {
        val operationName = operation.method.methodName
        val operationId = operation.operationId

        // A missing or blank operationId falls back to the HTTP method name plus "Request"; for
        // example, a method name of get gives getRequest.
        val functionName = if (operationId.isNullOrBlank()) {
            operationName + "Request"
        } else operationId

        val builder = KtorMethodBuilder(
            operationName, functionName, path = path
        )

        operation.parameters.forEach { generateClientParameter(builder, it) }
        operation.requestBody?.let { generateClientRequestBody(builder, it) }

        return builder
    }

    private fun generateClientParameter(
        builder: KtorMethodBuilder,
        parameter: OasParameter
    ) {
        // The when covers every OasParameterIn value, so each parameter lands in exactly one
        // section. Path parameters go to urlBuilder and query parameters go to urlSection.
        val parameterSection: ParameterSection = when (parameter.inPlace) {
            OasParameterIn.PATH -> builder.urlBuilder
            OasParameterIn.QUERY -> builder.urlSection
            OasParameterIn.HEADER -> builder.headerSection
            OasParameterIn.COOKIE -> builder.cookieSection
        }

        parameterSection.addParameter(
            KotlinClientParameter.fromOasParameter(parameter)
        )
    }

    private fun generateClientRequestBody(
        builder: KtorMethodBuilder,
        body: OasRequestBody
    ) {
        // Zero or several media types leave the body section untouched, so only a body with a
        // single entry is generated.
        val content = body.content.entries.singleOrNull() ?: return

        builder.bodySection.addContentType(content.key)
        builder.bodySection.addParameter(
            KotlinClientParameter.bodyFromOasSchema(content.value)
        )
    }
}
