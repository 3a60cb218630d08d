// Stand-in for the host IDE.
package com.intellij.codeInsight.lookup

import com.intellij.codeInsight.completion.InsertionContext

abstract class LookupElement {
  abstract val lookupString: String
  open val tailText: String? get() = null
  open fun handleInsert(context: InsertionContext) {}
  /**
   * Appends the tail text after a space, whereas IntelliJ's LookupElement gives only the lookup
   * string from toString.
   */
  override fun toString() = lookupString + (tailText?.let { " $it" } ?: "")
}
