package io.ktor.ide.actions.swagger

import com.intellij.openapi.module.Module

/** Writes the module's OpenAPI file from its routes. */
object KtorGenerateOpenApiAction {
  fun openApiFileExists(module: Module): Boolean = TODO("OpenAPI: issue 4")

  fun generateOpenApiAndShowNotifications(module: Module): Unit = TODO("OpenAPI: issue 4")
}
