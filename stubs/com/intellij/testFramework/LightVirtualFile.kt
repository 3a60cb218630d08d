// Stand-in for the host IDE.
package com.intellij.testFramework

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.vfs.VirtualFile

/**
 * With no disk file, equals is false even against this same object, unlike the IDE's identity
 * equality.
 */
class LightVirtualFile(name: String, val fileType: FileType?, val content: CharSequence) : VirtualFile(null, name) {
  override fun contentsToString(): String = content.toString()
}
