// Stand-in for the host IDE's item presentation (com.intellij.navigation): not the host itself.
package com.intellij.navigation

import javax.swing.Icon

interface ItemPresentation {
  val presentableText: String?
  val locationString: String?
  fun getIcon(unused: Boolean): Icon?
}
