// Stand-in for the host IDE.
package com.intellij.lang

import com.intellij.openapi.fileTypes.LanguageFileType

open class Language(val id: String, extension: String) {
  /**
   * Never null here, because a new file type is always built from this language and the extension,
   * whereas IntelliJ returns a registered file type or null.
   */
  val associatedFileType: LanguageFileType? by lazy { LanguageFileType(this, extension) }
}
