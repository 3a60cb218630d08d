// Stand-in for the host IDE.
package org.jetbrains.kotlin.idea.base.psi

import com.intellij.psi.*
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.psi.*
import org.jetbrains.kotlin.psi.psiUtil.containingClassOrObject

fun PsiFile.getLineStartOffset(line: Int): Int? {
  val lines = fileText.split('\n')
  if (line !in lines.indices) return null
  val start = lines.take(line).sumOf { it.length + 1 }
  return start + lines[line].indexOfFirst { !it.isWhitespace() }.coerceAtLeast(0)
}

/**
 * Gives null for Java elements here, while the IDE also names Java classes.
 */
val PsiElement.kotlinFqName: FqName?
  get() = when (this) {
    is KtClassOrObject -> fqName
    is KtDeclaration -> name?.let { n -> (containingClassOrObject?.fqName ?: containingKtFile.packageFqName).child(n) }
    else -> null
  }
