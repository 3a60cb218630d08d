// Stand-in for the host IDE.
package com.intellij.ide.fileTemplates

class FileTemplateDescriptor(val fileName: String) {
  fun getText(): String? = javaClass.classLoader.getResource("fileTemplates/$fileName")?.readText()
}
