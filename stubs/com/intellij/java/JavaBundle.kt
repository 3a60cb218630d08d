// Stand-in for the host IDE.
package com.intellij.java

object JavaBundle {
  /**
   * Returns the key itself and ignores params, whereas IntelliJ looks the key up in its message
   * bundle.
   */
  fun message(key: String, vararg params: Any): String = key
}
