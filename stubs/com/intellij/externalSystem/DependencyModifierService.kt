// Stand-in for the host IDE.
package com.intellij.externalSystem

import com.intellij.buildsystem.model.unified.*
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project

/**
 * Edits the module's build file as plain text, whereas IntelliJ's service passes each change to a
 * build-system modificator extension that works on the build model.
 */
class DependencyModifierService(val project: Project) {
  fun declaredDependencies(module: Module): List<UnifiedDependency> = module.dependencies

  fun addDependency(module: Module, dependency: UnifiedDependency) = edit(module) { text ->
    val c = dependency.coordinates
    when {
      "${c.groupId}:${c.artifactId}:" in text -> text
      module.isMaven -> {
        val scope = dependency.scope?.takeUnless { it == "compile" || it == "implementation" }?.let { "<scope>$it</scope>" } ?: ""
        insertBefore(text, "</dependencies>", "  <dependency><groupId>${c.groupId}</groupId><artifactId>${c.artifactId}</artifactId><version>${c.version}</version>$scope</dependency>\n  ")
      }
      else -> insertInBlock(text, "dependencies", "    ${dependency.scope ?: "implementation"}(\"${c.displayName}\")")
    }
  }

  fun updateDependency(module: Module, oldDescriptor: UnifiedDependency, newDescriptor: UnifiedDependency) = edit(module) {
    it.replace("\"${oldDescriptor.coordinates.displayName}\"", "\"${newDescriptor.coordinates.displayName}\"")
  }

  fun addRepository(module: Module, repository: UnifiedDependencyRepository) = edit(module) { text ->
    when {
      repository.url in text -> text
      module.isMaven -> insertBefore(text, "</project>", "  <repositories><repository><id>${repository.id}</id><url>${repository.url}</url></repository></repositories>\n")
      else -> insertInBlock(text, "repositories", "    maven(\"${repository.url}\")")
    }
  }

  private fun edit(module: Module, change: (String) -> String) {
    val file = module.buildFile ?: return
    file.writeText(change(file.readText()))
  }

  private fun insertBefore(text: String, marker: String, line: String) = text.lastIndexOf(marker).let { if (it < 0) text else text.replaceRange(it, it, line) }

  private fun insertInBlock(text: String, name: String, line: String): String {
    val start = Regex("(?m)^$name\\s*\\{").find(text) ?: return "$text\n$name {\n$line\n}\n"
    var depth = 0
    for (i in start.range.last until text.length) {
      if (text[i] == '{') depth++
      if (text[i] == '}' && --depth == 0) return text.replaceRange(i, i, line + "\n")
    }
    return text
  }

  companion object {
    fun getInstance(project: Project): DependencyModifierService = project.getService(DependencyModifierService::class.java)
  }
}
