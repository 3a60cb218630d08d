// Stand-in for the host IDE.
package com.intellij.microservices.client.generator

import com.intellij.microservices.oas.OpenApiSpecification
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class ClientGeneratorSetting(val boilerplate: Boolean)

interface ClientGenerator {
  fun getTitle(): String
  fun generateClientPreview(project: Project, openApiSpecification: OpenApiSpecification, clientGeneratorSettings: ClientGeneratorSetting): VirtualFile?
}

interface WithBoilerplate
