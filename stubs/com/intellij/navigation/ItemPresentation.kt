// Stand-in for the host IDE.
package com.intellij.navigation

import javax.swing.Icon

interface ItemPresentation {
  val presentableText: String?
  val locationString: String?
  fun getIcon(unused: Boolean): Icon?
}
