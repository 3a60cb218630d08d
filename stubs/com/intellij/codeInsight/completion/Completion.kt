// Stand-in for the host IDE.
package com.intellij.codeInsight.completion

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.openapi.editor.Editor
import com.intellij.psi.*

class CompletionParameters(val position: PsiElement, val originalFile: PsiFile, val offset: Int, val editor: Editor)

class CompletionResultSet(val prefix: String) {
  val elements = mutableListOf<LookupElement>()
  // Plain case-insensitive startsWith, whereas the IDE's default prefix matcher also matches camel
  // humps.
  fun addElement(element: LookupElement) { if (element.lookupString.startsWith(prefix, ignoreCase = true)) elements += element }
  fun addAllElements(elements: Iterable<LookupElement>) = elements.forEach(::addElement)
}

abstract class CompletionContributor {
  open fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet) {}
}

class InsertionContext(val file: PsiFile, val editor: Editor, var startOffset: Int, var tailOffset: Int) {
  val document get() = editor.document
  val project get() = file.project
  fun commitDocument() = PsiDocumentManager.getInstance(project).commitDocument(document)
}
