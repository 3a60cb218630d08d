// Stand-in for the host IDE.
package com.intellij.psi.util

import com.intellij.psi.PsiElement

val PsiElement.parentsWithSelf: Sequence<PsiElement> get() = generateSequence(this) { it.parent }

val PsiElement.descendants: Sequence<PsiElement> get() = children.asSequence().flatMap { sequenceOf(it) + it.descendants }

inline fun <reified T : PsiElement> PsiElement.descendantsOfType(): Sequence<T> = descendants.filterIsInstance<T>()

inline fun <reified T : PsiElement> PsiElement.parentOfType(withSelf: Boolean = false): T? =
  PsiTreeUtil.getParentOfType(this, T::class.java, !withSelf)

object PsiTreeUtil {
  fun findCommonParent(first: PsiElement, second: PsiElement): PsiElement? = second.parentsWithSelf.firstOrNull { it in first.parentsWithSelf }

  fun <T : PsiElement> getParentOfType(element: PsiElement?, type: Class<T>, strict: Boolean = true): T? =
    (if (strict) element?.parent else element)?.parentsWithSelf?.filterIsInstance(type)?.firstOrNull()
}
