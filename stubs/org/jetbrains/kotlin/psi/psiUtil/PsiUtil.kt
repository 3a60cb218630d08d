// Stand-in for the host IDE.
package org.jetbrains.kotlin.psi.psiUtil

import com.intellij.psi.PsiElement
import org.jetbrains.kotlin.psi.*

val PsiElement.startOffset: Int get() = textRange.startOffset
val PsiElement.endOffset: Int get() = textRange.endOffset
val PsiElement.parentsWithSelf: Sequence<PsiElement> get() = generateSequence(this) { it.parent }

val KtDeclaration.containingClassOrObject: KtClassOrObject?
  get() = parentsWithSelf.drop(1).firstOrNull { it is KtClassOrObject } as KtClassOrObject?

fun KtClassOrObject.containingClass(): KtClass? = parentsWithSelf.drop(1).firstOrNull { it is KtClass } as KtClass?
