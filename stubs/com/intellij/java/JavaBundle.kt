// Stand-in for the host IDE, not the host itself.
package com.intellij.java

/** The host's messages are not here: a key stands for its text. */
object JavaBundle {
  fun message(key: String, vararg params: Any): String = key
}
