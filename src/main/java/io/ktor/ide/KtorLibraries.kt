/*
 * Detects Ktor by scanning a module's dependencies for the io.ktor group, for one module or for
 * every module of a project, and finds the highest Ktor or Kotlin library version a module
 * declares. The receiver-style extensions only delegate to the top-level functions.
 */
package io.ktor.ide

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import io.ktor.ide.utils.KtorVersionModel

/**
 * A null module gives false instead of throwing.
 */
fun hasKtorLibrary(module: Module?): Boolean = module?.dependencies?.any { it.coordinates.groupId == "io.ktor" } == true

fun hasKtorLibrary(project: Project): Boolean = project.modules.any { hasKtorLibrary(it) }

/**
 * JvmName keeps this extension's JVM signature from clashing with the top-level
 * hasKtorLibrary(Module).
 */
@JvmName("moduleHasKtorLibrary")
fun Module?.hasKtorLibrary(): Boolean = hasKtorLibrary(this)

@JvmName("projectHasKtorLibrary")
fun Project.hasKtorLibrary(): Boolean = hasKtorLibrary(this)

/**
 * Dependencies without a version are skipped, and no match at all gives null from maxOrNull.
 */
private fun maxVersion(module: Module, group: String): KtorVersionModel? =
  module.dependencies.filter { it.coordinates.groupId == group }.mapNotNull { it.coordinates.version?.let(::KtorVersionModel) }.maxOrNull()

fun detectMaxKtorVersion(module: Module): KtorVersionModel? = maxVersion(module, "io.ktor")

@JvmName("moduleMaxKtorVersion")
fun Module.detectMaxKtorVersion(): KtorVersionModel? = detectMaxKtorVersion(this)

fun detectMaxKotlinVersion(module: Module): KtorVersionModel? = maxVersion(module, "org.jetbrains.kotlin")
