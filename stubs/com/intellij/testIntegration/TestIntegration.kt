// Stand-in for the host IDE.
package com.intellij.testIntegration

import com.intellij.ide.fileTemplates.FileTemplateDescriptor

interface TestFramework {
  val name: String
  fun getTestClassFileTemplateDescriptor(): FileTemplateDescriptor?
}

object TestIntegrationUtils {
  enum class MethodKind {
    /**
     * Only this kind exists here, while the IDE enum also has test, setup and teardown kinds.
     */
    TEST_CLASS;

    fun getFileTemplateDescriptor(framework: TestFramework): FileTemplateDescriptor? = framework.getTestClassFileTemplateDescriptor()
  }
}
