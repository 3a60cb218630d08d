/*
 * Declares the targets and sources of test generation, and a Ktor test framework whose class
 * template follows the Ktor major version.
 */
package io.ktor.ide.actions.test

import com.intellij.ide.fileTemplates.FileTemplateDescriptor
import com.intellij.testIntegration.TestFramework

enum class TestGenerationTarget { EXTENSION_ROUTE, MODULE, ROUTE }

enum class TestGenerationSource { ACTION, INTENTION }

class KtorTestFramework(val protocol: Protocol, val ktorMajor: Int) : TestFramework {
  enum class Protocol { HTTP, WEB_SOCKET }

  override val name: String get() = "Ktor"

  /**
   * Major version 2 or higher picks KtorTest2.kt.ft; anything lower, including 0, picks
   * KtorTest1.kt.ft.
   */
  override fun getTestClassFileTemplateDescriptor(): FileTemplateDescriptor =
    FileTemplateDescriptor("KtorTest${if (ktorMajor >= 2) 2 else 1}.kt.ft")
}
