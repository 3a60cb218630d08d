// Stand-in for the host IDE.
package com.intellij.openapi.vfs

import java.io.File

open class VirtualFile(val file: File?, private val memoryName: String = "") {
  open val name: String get() = file?.name ?: memoryName
  val nameWithoutExtension: String get() = name.substringBeforeLast('.')
  val extension: String? get() = name.substringAfterLast('.', "").ifEmpty { null }
  val path: String get() = file?.path ?: memoryName
  open fun contentsToString(): String = file?.readText() ?: ""
  /**
   * Two wrappers of the same disk file count as equal here, while the IDE's VFS hands out one
   * object per file and compares by identity.
   */
  override fun equals(other: Any?) = other is VirtualFile && file != null && other.file == file
  override fun hashCode() = file?.hashCode() ?: System.identityHashCode(this)
  override fun toString() = path
}
