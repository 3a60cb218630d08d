// Stand-in for the host IDE.
package org.jetbrains.kotlin.idea.references

import com.intellij.psi.PsiReference
import org.jetbrains.kotlin.psi.KtReferenceExpression

/**
 * Typed PsiReference here, while the plugin's mainReference is a KtReference.
 */
val KtReferenceExpression.mainReference: PsiReference get() = reference!!
