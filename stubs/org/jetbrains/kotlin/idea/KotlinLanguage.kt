// Stand-in for the Kotlin plugin's language (org.jetbrains.kotlin.idea): not the host itself.
package org.jetbrains.kotlin.idea

import com.intellij.lang.Language

class KotlinLanguage private constructor() : Language("kotlin", "kt") {
  companion object {
    val INSTANCE = KotlinLanguage()
  }
}
