/*
 * Loads the Ktor icon once from the classpath when the object is first used.
 */
package io.ktor.ide

import javax.swing.Icon
import javax.swing.ImageIcon

object KtorStarterIcons {
  val Ktor: Icon = ImageIcon(KtorStarterIcons::class.java.getResource("/icons/ktor.png"))
}
