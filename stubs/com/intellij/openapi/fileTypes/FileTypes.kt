// Stand-in for the host IDE.
package com.intellij.openapi.fileTypes

import com.intellij.lang.Language

open class FileType(val name: String, val defaultExtension: String)

class LanguageFileType(val language: Language, extension: String) : FileType(language.id, extension)

class FileTypeManager {
  fun findFileTypeByLanguage(language: Language): FileType? = language.associatedFileType

  companion object {
    private val instance = FileTypeManager()
    fun getInstance(): FileTypeManager = instance
  }
}
