/*
 * Identifies a module method by its name and the package of its file.
 */
package io.ktor.ide.actions.test.module

import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.uast.UMethod

data class ModuleMethodDescriptor(val name: String, val packageName: String) {
  companion object {
    /**
     * The method's containing file must be a Kotlin file, and the package comes from its package
     * directive.
     */
    fun fromUMethod(uMethod: UMethod): ModuleMethodDescriptor =
      ModuleMethodDescriptor(uMethod.name, (uMethod.containingFile as KtFile).packageFqName.asString())
  }
}
