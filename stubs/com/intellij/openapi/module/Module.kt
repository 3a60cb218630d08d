// Stand-in for the host IDE.
package com.intellij.openapi.module

import com.intellij.buildsystem.model.unified.*
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import java.io.File

class Module(val project: Project, val name: String) {
  val rootDir: File get() = File(project.basePath)
  val buildFile: File? get() = listOf("build.gradle.kts", "build.gradle", "pom.xml").map { File(rootDir, it) }.firstOrNull { it.isFile }
  val isMaven: Boolean get() = buildFile?.name == "pom.xml"
  val isGradle: Boolean get() = buildFile?.name?.startsWith("build.gradle") == true

  var dependencies: List<UnifiedDependency> = readDependencies()
    private set

  fun refresh() { dependencies = readDependencies() }

  /**
   * Dependencies are read from the build file with regular expressions rather than from the
   * imported build model. Maven entries whose version is missing or starts with $ are dropped, and
   * Gradle entries need a literal "group:artifact:version" string.
   */
  private fun readDependencies(): List<UnifiedDependency> {
    val text = buildFile?.readText() ?: return emptyList()
    if (isMaven) return Regex("<dependency>(.*?)</dependency>", RegexOption.DOT_MATCHES_ALL).findAll(text).mapNotNull { match ->
      fun tag(name: String) = Regex("<$name>\\s*([^<\\s]+)\\s*</$name>").find(match.value)?.groupValues?.get(1)
      val version = tag("version")?.takeUnless { it.startsWith("$") } ?: return@mapNotNull null
      UnifiedDependency(UnifiedCoordinates(tag("groupId"), tag("artifactId"), version), tag("scope") ?: "compile")
    }.toList()
    return Regex("""(\w+)\s*\(\s*"([^":\s]+):([^":\s]+):([^":\s]+)"""").findAll(text).map { match ->
      val (configuration, group, artifact, version) = match.destructured
      UnifiedDependency(UnifiedCoordinates(group, artifact, version), configuration)
    }.toList() + Regex("""kotlin\("[\w.]+"\)\s+version\s+"([^"]+)"""").findAll(text).map { UnifiedDependency("org.jetbrains.kotlin", "kotlin-stdlib", it.groupValues[1], "implementation") }
  }
}

object ModuleUtilCore {
  fun findModuleForPsiElement(element: PsiElement): Module? = element.project.modules.firstOrNull()
}
