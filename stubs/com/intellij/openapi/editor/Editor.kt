// Stand-in for the host IDE, not the host itself.
package com.intellij.openapi.editor

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class Document(var text: String, val file: VirtualFile? = null) {
  var modificationStamp = 0L
    private set

  fun replaceString(start: Int, end: Int, s: CharSequence) {
    text = text.substring(0, start) + s + text.substring(end)
    modificationStamp++
  }

  fun insertString(offset: Int, s: CharSequence) = replaceString(offset, offset, s)
  fun getLineNumber(offset: Int): Int = text.substring(0, offset.coerceIn(0, text.length)).count { it == '\n' }
  fun getLineStartOffset(line: Int): Int {
    var offset = 0
    repeat(line) { offset = text.indexOf('\n', offset).takeIf { it >= 0 }?.plus(1) ?: return text.length }
    return offset
  }
  fun getLineEndOffset(line: Int): Int = text.indexOf('\n', getLineStartOffset(line)).takeIf { it >= 0 } ?: text.length
}

enum class ScrollType { RELATIVE, CENTER, MAKE_VISIBLE }

class Caret(private val editor: Editor) {
  fun moveToOffset(offset: Int) { editor.caretModel.offset = offset }
  fun setSelection(start: Int, end: Int) = editor.selectionModel.setSelection(start, end)
}

class CaretModel(private val editor: Editor) {
  var offset = 0
  val currentCaret: Caret get() = Caret(editor)
  val visualLineEnd: Int get() = editor.document.run { getLineStartOffset(getLineNumber(offset) + 1) }

  fun moveToOffset(offset: Int) { this.offset = offset }

  fun moveCaretRelatively(columnShift: Int, lineShift: Int, withSelection: Boolean, blockSelection: Boolean, scrollToCaret: Boolean) {
    val document = editor.document
    val line = document.getLineNumber(offset)
    val column = offset - document.getLineStartOffset(line) + columnShift
    val target = line + lineShift
    offset = (document.getLineStartOffset(target) + column).coerceAtMost(document.getLineEndOffset(target))
  }
}

class SelectionModel {
  var selectionStart = 0
  var selectionEnd = 0
  fun setSelection(start: Int, end: Int) { selectionStart = start; selectionEnd = end }
}

class ScrollingModel {
  fun scrollToCaret(type: ScrollType) {}
}

class Editor(val document: Document, val project: Project?) {
  val caretModel = CaretModel(this)
  val selectionModel = SelectionModel()
  val scrollingModel = ScrollingModel()
}
