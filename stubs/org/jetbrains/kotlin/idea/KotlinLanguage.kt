// Stand-in for the host IDE.
package org.jetbrains.kotlin.idea

import com.intellij.lang.Language

class KotlinLanguage private constructor() : Language("kotlin", "kt") {
  companion object {
    val INSTANCE = KotlinLanguage()
  }
}
