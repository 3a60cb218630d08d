// Stand-in for the host IDE.
package com.intellij.openapi.util.text

object StringUtil {
  fun getShortName(fqName: String): String = fqName.substringAfterLast('.')
  /**
   * Always lowers the first letter, unlike the IDE, which leaves a name such as URL as it is.
   */
  fun decapitalize(s: String): String = s.replaceFirstChar { it.lowercaseChar() }
  fun trimStart(s: String, prefix: String): String = s.removePrefix(prefix)
}
