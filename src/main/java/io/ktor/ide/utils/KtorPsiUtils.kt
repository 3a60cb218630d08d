/*
 * Helpers that resolve a Kotlin call to its declaration and, inside an analysis session, get
 * receiver types and qualified names.
 */
package io.ktor.ide.utils

import com.intellij.psi.PsiElement
import org.jetbrains.kotlin.analysis.api.KtAnalysisSession
import org.jetbrains.kotlin.analysis.api.KtType
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtElement
import org.jetbrains.kotlin.psi.KtSuperTypeCallEntry
import org.jetbrains.kotlin.idea.references.mainReference

fun resolveToCalledDeclaration(element: KtElement): PsiElement? =
  if (element is KtSuperTypeCallEntry) element.typeAsUserType?.referenceExpression?.mainReference?.resolve() else element.reference?.resolve()

fun KtCallExpression.resolveToCalledDeclaration(): PsiElement? = resolveToCalledDeclaration(this)

fun KtAnalysisSession.receiverType(call: KtCallExpression): KtType? = receiverTypeOf(call)

/**
 * The name is built from the canonical text of the PSI type.
 */
fun KtAnalysisSession.fqNameForType(type: KtType): FqName? = FqName(type.psiType.canonicalText)
