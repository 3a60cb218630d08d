// Stand-in for the host IDE.
package com.intellij.openapi.editor

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class Document(var text: String, val file: VirtualFile? = null) {
  fun replaceString(start: Int, end: Int, s: CharSequence) { text = text.replaceRange(start, end, s) }
  fun insertString(offset: Int, s: CharSequence) = replaceString(offset, offset, s)
  fun getLineNumber(offset: Int): Int = text.substring(0, offset.coerceIn(0, text.length)).count { it == '\n' }
  fun getLineStartOffset(line: Int): Int = text.split('\n').take(line).sumOf { it.length + 1 }.coerceAtMost(text.length)
  fun getLineEndOffset(line: Int): Int = text.indexOf('\n', getLineStartOffset(line)).takeIf { it >= 0 } ?: text.length
}

enum class ScrollType { RELATIVE }

class CaretModel(private val editor: Editor) {
  var offset = 0
  val currentCaret get() = this
  val visualLineEnd: Int get() = editor.document.run { getLineStartOffset(getLineNumber(offset) + 1) }
  fun moveToOffset(offset: Int) { this.offset = offset }
  fun setSelection(start: Int, end: Int) = editor.selectionModel.setSelection(start, end)
  /**
   * withSelection, blockSelection and scrollToCaret are ignored here, while the IDE's caret
   * honours them.
   */
  fun moveCaretRelatively(columnShift: Int, lineShift: Int, withSelection: Boolean, blockSelection: Boolean, scrollToCaret: Boolean) = editor.document.run {
    val line = getLineNumber(offset)
    val target = line + lineShift
    offset = (getLineStartOffset(target) + offset - getLineStartOffset(line) + columnShift).coerceAtMost(getLineEndOffset(target))
  }
}

class SelectionModel {
  var selection = 0..0
  fun setSelection(start: Int, end: Int) { selection = start..end }
}

class ScrollingModel {
  /**
   * The body is empty, so nothing scrolls, unlike the IDE, which brings the caret into view.
   */
  fun scrollToCaret(type: ScrollType) {}
}

class Editor(val document: Document, val project: Project?) {
  val caretModel = CaretModel(this)
  val selectionModel = SelectionModel()
  val scrollingModel = ScrollingModel()
}
