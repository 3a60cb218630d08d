// Stand-in for the host IDE.
package com.intellij.testIntegration.createTest

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import java.io.File

object CreateTestAction {
  /**
   * The production module is always reused, while the IDE can suggest a separate test module.
   */
  fun suggestModuleForTests(project: Project, productionModule: Module): Module? = productionModule
}

object CreateTestUtils {
  /**
   * Tests always go under src/test/kotlin of the module root, with no configured test roots
   * consulted.
   */
  private fun testRoot(module: Module) = File(module.rootDir, "src/test/kotlin")

  fun computeTestRoots(module: Module): List<VirtualFile> = listOf(testRoot(module)).filter { it.isDirectory }.map { VirtualFile(it) }

  fun computeSuitableTestRootUrls(module: Module): List<String> = listOf(testRoot(module).toURI().toString())

  fun selectTargetDirectory(packageName: String, project: Project, module: Module): PsiDirectory? {
    val dir = File(testRoot(module), packageName.replace('.', File.separatorChar))
    dir.mkdirs()
    return PsiDirectory(project, dir)
  }
}
