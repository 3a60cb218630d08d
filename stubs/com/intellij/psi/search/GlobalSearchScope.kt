// Stand-in for the host IDE.
package com.intellij.psi.search

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

class GlobalSearchScope(val project: Project, private val accepts: (VirtualFile) -> Boolean) {
  fun contains(file: VirtualFile): Boolean = accepts(file)

  val files: List<VirtualFile>
    get() = File(project.basePath).walkTopDown()
      .onEnter { it.name != "build" && it.name != "target" && !it.name.startsWith(".") }
      .filter { it.isFile }.sortedBy { it.path }.map { VirtualFile(it) }.filter(accepts).toList()

  companion object {
    fun projectScope(project: Project) = GlobalSearchScope(project) { true }

    // Matching is by default extension only, so files the IDE maps to the type by another
    // extension or by name are left out.
    fun getScopeRestrictedByFileTypes(scope: GlobalSearchScope, vararg types: FileType) =
      GlobalSearchScope(scope.project) { file -> scope.contains(file) && types.any { it.defaultExtension == file.extension } }
  }
}
