package io.ktor.ide

import javax.swing.Icon
import javax.swing.ImageIcon

object KtorStarterIcons {
  /** Blank placeholder: the Ktor art is not in this repository. */
  val Ktor: Icon = ImageIcon(KtorStarterIcons::class.java.getResource("/icons/ktor.png"))
}
