// Stand-in for the host IDE.
package org.jetbrains.kotlin.idea.base.facet

import com.intellij.openapi.module.Module

/**
 * This is guessed from the build file text rather than from the imported Kotlin facet.
 */
val Module.isMultiPlatformModule: Boolean
  get() = buildFile?.readText()?.let { "kotlin(\"multiplatform\")" in it || "org.jetbrains.kotlin.multiplatform" in it } == true

object KotlinFacetUtils {
  fun isMultiPlatformModule(module: Module): Boolean = module.isMultiPlatformModule
}
