// Stand-in for the host IDE.
package org.jetbrains.kotlin.idea.base.util

import com.intellij.openapi.module.*
import com.intellij.psi.PsiElement

val PsiElement.module: Module? get() = ModuleUtilCore.findModuleForPsiElement(this)

object GenericPsiUtils {
  fun getModule(element: PsiElement): Module? = element.module
}

object ProjectStructureUtils {
  fun isGradleModule(module: Module): Boolean = module.isGradle
  fun isMavenModule(module: Module): Boolean = module.isMaven
}
