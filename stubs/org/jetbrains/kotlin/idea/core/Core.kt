// Stand-in for the host IDE.
package org.jetbrains.kotlin.idea.core

import com.intellij.openapi.editor.Editor

/**
 * The caret is moved without scrolling, unlike the plugin's helper.
 */
fun Editor.moveCaret(offset: Int) = caretModel.moveToOffset(offset)
