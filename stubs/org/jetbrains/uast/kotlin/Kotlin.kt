// Stand-in for the host IDE, not the host itself.
package org.jetbrains.uast.kotlin

import com.intellij.psi.PsiElement
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtElement
import org.jetbrains.kotlin.psi.resolve.KotlinResolver
import org.jetbrains.uast.UCallExpression
import org.jetbrains.uast.UElement
import org.jetbrains.uast.UParameter

/** Makes the UAST element that stands for a Kotlin PSI element. */
object KotlinUastView {
  fun convert(element: PsiElement): UElement? = TODO("UAST view: issue 3")
}

class BaseResolveProviderService {
  fun resolveToDeclaration(expression: KtElement): PsiElement? = KotlinResolver.resolve(expression)
}

abstract class KotlinUFunctionCallExpression : UCallExpression {
  abstract override val sourcePsi: KtCallExpression
  val baseResolveProviderService = BaseResolveProviderService()
}

/** The receiver of an extension function, shown as its first parameter. */
abstract class KotlinReceiverUParameter : UParameter
