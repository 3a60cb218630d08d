// Stand-in for the host IDE, not the host itself.
package org.jetbrains.kotlin.analysis.api

import com.intellij.psi.PsiType
import org.jetbrains.kotlin.psi.KtElement
import org.jetbrains.kotlin.psi.resolve.KotlinResolver

/** A type as the analysis sees it: the class type by its qualified name. */
class KtType(val psiType: PsiType)

/** Answers questions about the code around [useSite] from the stand-in's resolver. */
class KtAnalysisSession(val useSite: KtElement) {
  /** The type of the receiver that a call inside [element] is made on, explicit or implicit. */
  fun receiverTypeOf(element: KtElement): KtType? = KotlinResolver.receiverType(element)?.let(::KtType)
}

fun <R> analyze(useSiteElement: KtElement, action: KtAnalysisSession.() -> R): R = KtAnalysisSession(useSiteElement).action()
