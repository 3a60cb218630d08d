// Stand-in for the host IDE, not the host itself.
package com.intellij.psi.util

import com.intellij.psi.PsiElement

val PsiElement.parentsWithSelf: Sequence<PsiElement> get() = generateSequence(this) { it.parent }

val PsiElement.descendants: Sequence<PsiElement> get() = children.asSequence().flatMap { sequenceOf(it) + it.descendants }

inline fun <reified T : PsiElement> PsiElement.descendantsOfType(): Sequence<T> = descendants.filterIsInstance<T>()

inline fun <reified T : PsiElement> PsiElement.parentOfType(withSelf: Boolean = false): T? =
  PsiTreeUtil.getParentOfType(this, T::class.java, !withSelf)

object PsiTreeUtil {
  fun findCommonParent(first: PsiElement, second: PsiElement): PsiElement? {
    val firstParents = first.parentsWithSelf.toSet()
    return second.parentsWithSelf.firstOrNull { it in firstParents }
  }

  fun <T : PsiElement> getParentOfType(element: PsiElement?, type: Class<T>, strict: Boolean = true): T? {
    element ?: return null
    return (if (strict) element.parent?.parentsWithSelf else element.parentsWithSelf)?.filterIsInstance(type)?.firstOrNull()
  }
}
