// Stand-in for the host IDE.
package org.jetbrains.kotlin.analysis.api

import com.intellij.psi.PsiType
import org.jetbrains.kotlin.psi.KtElement
import org.jetbrains.kotlin.psi.resolve.KotlinResolver

class KtType(val psiType: PsiType)

class KtAnalysisSession {
  fun receiverTypeOf(element: KtElement): KtType? = KotlinResolver.receiverType(element)?.let(::KtType)
}

/**
 * useSiteElement is ignored here.
 */
fun <R> analyze(useSiteElement: KtElement, action: KtAnalysisSession.() -> R): R = KtAnalysisSession().action()
