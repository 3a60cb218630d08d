// Stand-in for the host IDE.
package org.jetbrains.uast

import com.intellij.psi.*
import org.jetbrains.uast.expressions.UInjectionHost
import org.jetbrains.uast.kotlin.KotlinUastView
import org.jetbrains.uast.visitor.UastVisitor

class UComment(val psi: PsiComment) {
  val text get() = psi.text
}

interface UElement {
  val sourcePsi: PsiElement?
  val uastParent: UElement?
  val comments: List<UComment>
  fun accept(visitor: UastVisitor)
}

interface UResolvable {
  fun resolve(): PsiElement?
}

interface UExpression : UElement {
  val expressionType: PsiType?
  fun evaluate(): Any?
}

interface UFile : UElement {
  override val sourcePsi: PsiFile
}

interface UClass : UElement, PsiNamedElement {
  val qualifiedName: String?
  val methods: Array<UMethod>
}

interface UParameter : UElement, PsiParameter

interface UMethod : UElement, PsiMethod {
  val uastParameters: List<UParameter>
  val uastBody: UExpression?
}

interface UCallExpression : UExpression, UResolvable {
  val methodName: String?
  val receiverType: PsiType?
  val valueArguments: List<UExpression>
  override fun resolve(): PsiMethod?
}

interface ULambdaExpression : UExpression {
  val parameters: List<UParameter>
  val valueParameters: List<UParameter>
  val body: UExpression
}

interface UReferenceExpression : UExpression, UResolvable {
  val resolvedName: String?
}

interface USimpleNameReferenceExpression : UReferenceExpression {
  val identifier: String
}

interface UQualifiedReferenceExpression : UReferenceExpression {
  val receiver: UExpression
  val selector: UExpression
}

interface UCallableReferenceExpression : UExpression, UResolvable {
  val callableName: String
}

/**
 * Only KotlinUastView converts here, so only Kotlin PSI yields UAST elements, whereas UAST picks a
 * language plugin for each file's language.
 */
fun PsiElement?.toUElement() = this?.let(KotlinUastView::convert)

@Suppress("UNCHECKED_CAST")
fun <T : UElement> PsiElement?.toUElement(type: Class<out T>): T? = toUElement()?.takeIf { type.isInstance(it) } as T?

inline fun <reified T : UElement> PsiElement?.getUastParentOfType(strict: Boolean = true): T? =
  generateSequence(if (strict) this?.parent else this) { it.parent }.firstNotNullOfOrNull { it.toUElement() as? T }

fun UResolvable.resolveToUElement() = resolve().toUElement()

val UElement.withContainingElements get() = generateSequence(this) { it.uastParent }

fun UExpression.startsWithQualified(qualifiedName: String) = UastUtils.startsWithQualified(this, qualifiedName)

object UastUtils {
  fun evaluateString(expression: UExpression) = expression.evaluate() as? String

  fun startsWithQualified(expression: UExpression?, qualifiedName: String): Boolean {
    val text = expression?.sourcePsi?.text?.filterNot { it.isWhitespace() } ?: return false
    return text == qualifiedName || text.startsWith("$qualifiedName.")
  }
}

object UastLiteralUtils {
  fun getSourceInjectionHost(expression: UExpression) = expression as? UInjectionHost
}
