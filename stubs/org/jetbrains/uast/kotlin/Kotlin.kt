// Stand-in for the host IDE.
package org.jetbrains.uast.kotlin

import com.intellij.psi.*
import org.jetbrains.kotlin.psi.*
import org.jetbrains.kotlin.psi.resolve.KotlinResolver
import org.jetbrains.uast.*
import org.jetbrains.uast.expressions.UInjectionHost
import org.jetbrains.uast.visitor.UastVisitor

object KotlinUastView {
  fun convert(element: PsiElement): UElement? = when (element) {
    is UElement -> element
    is KtFile -> KotlinUFile(element)
    is KtClassOrObject -> KotlinUClass(element)
    is KtNamedFunction -> KotlinUMethod(element)
    is KtParameter -> KotlinUParameter(element, element.typeReference?.let(KotlinResolver::resolveType))
    is KtCallExpression -> KotlinUFunctionCallExpression(element)
    is KtSuperTypeCallEntry -> KotlinUSuperTypeCall(element)
    is KtLambdaExpression -> KotlinULambdaExpression(element)
    is KtQualifiedExpression -> KotlinUQualifiedReferenceExpression(element)
    is KtNameReferenceExpression -> KotlinUSimpleNameReferenceExpression(element)
    is KtCallableReferenceExpression -> KotlinUCallableReferenceExpression(element)
    is KtStringTemplateExpression -> KotlinStringLiteral(element)
    is KtBlockExpression -> if (element.parent is KtFunctionLiteral) null else KotlinUExpression(element)
    is KtExpression -> KotlinUExpression(element)
    else -> null
  }
}

private fun commentsBefore(psi: PsiElement): List<UComment> {
  val result = mutableListOf<UComment>()
  var e = psi
  while (true) {
    val siblings = e.parent?.children ?: break
    val before = siblings.take(siblings.indexOf(e)).reversed()
    val trivia = before.takeWhile { it is PsiWhiteSpace || it is PsiComment }
    result.addAll(0, trivia.filterIsInstance<PsiComment>().reversed().map(::UComment))
    val stop = before.getOrNull(trivia.size)
    if (stop != null && !(stop is LeafPsiElement && stop.text == "{") || e.parent !is KtBlockExpression && e !is KtBlockExpression) break
    e = e.parent!!
  }
  return result
}

abstract class KotlinUElementBase(override val sourcePsi: PsiElement) : UElement {
  override val uastParent get() = generateSequence(sourcePsi.parent) { it.parent }.firstNotNullOfOrNull { it.toUElement() }
  override val comments get() = commentsBefore(sourcePsi)
  protected open val uastChildren: List<UElement>
    get() = sourcePsi.children.flatMap { child -> child.toUElement()?.let(::listOf) ?: child.children.mapNotNull { it.toUElement() } }
  protected abstract fun visit(visitor: UastVisitor): Boolean
  protected open fun afterVisit(visitor: UastVisitor) = visitor.afterVisitElement(this)
  override fun accept(visitor: UastVisitor) {
    if (!visit(visitor)) uastChildren.forEach { it.accept(visitor) }
    afterVisit(visitor)
  }
  override fun equals(other: Any?) = other is KotlinUElementBase && other.javaClass == javaClass && other.sourcePsi === sourcePsi
  override fun hashCode() = System.identityHashCode(sourcePsi)
  override fun toString() = "${javaClass.simpleName}(${sourcePsi.text.take(40)})"
}

open class KotlinUExpression(psi: KtElement) : KotlinUElementBase(psi), UExpression {
  override val expressionType get() = KotlinResolver.expressionType(sourcePsi as KtElement)
  /**
   * UAST's Kotlin evaluate folds constants of all kinds, including Long, Double, strings and
   * arithmetic; this one returns only Boolean or Int literals and null otherwise.
   */
  override fun evaluate(): Any? = (sourcePsi as? KtConstantExpression)?.text?.let { it.toBooleanStrictOrNull() ?: it.toIntOrNull() }
  open fun resolve(): PsiElement? = KotlinResolver.resolve(sourcePsi as KtElement)
  open val resolvedName: String?
    get() = when (val declaration = resolve()) {
      is KtProperty, is KtParameter -> declaration.name?.let { "get" + it.replaceFirstChar(Char::uppercaseChar) }
      is KtDeclaration -> declaration.name
      else -> null
    }
  override fun visit(visitor: UastVisitor) = visitor.visitExpression(this)
}

class KotlinStringLiteral(override val sourcePsi: KtStringTemplateExpression) : KotlinUExpression(sourcePsi), UInjectionHost {
  override val isString = true
  override fun evaluate() = evaluateToString()
  override fun evaluateToString() = sourcePsi.takeUnless { it.hasInterpolation }?.children
    ?.filter { it is LeafPsiElement && it.tokenType == "STRING" }?.joinToString("") { it.text.replace(Regex("""\\(.)""")) { m -> m.groupValues[1].let { c -> if (c == "n") "\n" else if (c == "t") "\t" else c } } }
}

class KotlinUFile(override val sourcePsi: KtFile) : KotlinUElementBase(sourcePsi), UFile {
  override fun visit(visitor: UastVisitor) = visitor.visitFile(this)
}

class KotlinUClass(override val sourcePsi: KtClassOrObject) : KotlinUElementBase(sourcePsi), UClass, PsiElement by sourcePsi {
  override val name get() = sourcePsi.name
  override val qualifiedName get() = sourcePsi.fqName?.asString()
  /**
   * Kotlin UAST also lists constructors and property accessors among a class's methods; here only
   * named functions appear.
   */
  override val methods: Array<UMethod> get() = sourcePsi.declarations.filterIsInstance<KtNamedFunction>().map(::KotlinUMethod).toTypedArray()
  override val uastChildren get() = sourcePsi.declarations.mapNotNull { it.toUElement() }
  override fun visit(visitor: UastVisitor) = visitor.visitClass(this)
}

open class KotlinUParameter(override val sourcePsi: PsiElement, override val type: PsiType?, override val name: String? = (sourcePsi as? KtParameter)?.name) :
  KotlinUElementBase(sourcePsi), UParameter, PsiElement by sourcePsi {
  override fun visit(visitor: UastVisitor) = visitor.visitParameter(this)
  override val uastChildren: List<UElement> get() = emptyList()
  override val comments: List<UComment> get() = emptyList()
  override fun equals(other: Any?) = super.equals(other) && (other as KotlinUParameter).name == name
}

class KotlinReceiverUParameter(sourcePsi: PsiElement, type: PsiType?) : KotlinUParameter(sourcePsi, type, "<this>")

class KotlinUMethod(override val sourcePsi: KtFunction) : KotlinUElementBase(sourcePsi), UMethod, PsiElement by sourcePsi {
  override val name get() = sourcePsi.name ?: ""
  override val uastParameters: List<UParameter>
    get() = listOfNotNull(sourcePsi.receiverTypeReference?.let { KotlinReceiverUParameter(it, KotlinResolver.resolveType(it)) }) +
      sourcePsi.valueParameters.map { it.toUElement() as UParameter }
  override val parameters get() = uastParameters.toTypedArray()
  override val uastBody get() = sourcePsi.bodyExpression?.toUElement() as UExpression?
  override val uastChildren get() = listOfNotNull(uastBody)
  override fun visit(visitor: UastVisitor) = visitor.visitMethod(this)
}

class BaseResolveProviderService {
  fun resolveToDeclaration(expression: KtElement) = KotlinResolver.resolve(expression)
}

open class KotlinUFunctionCallExpression(override val sourcePsi: KtCallExpression) : KotlinUExpression(sourcePsi), UCallExpression {
  val baseResolveProviderService = BaseResolveProviderService()
  override val methodName get() = sourcePsi.calleeExpression?.text
  override val receiverType get() = KotlinResolver.receiverType(sourcePsi)
  override val valueArguments get() = sourcePsi.valueArguments.mapNotNull { it.getArgumentExpression()?.toUElement() as UExpression? }
  /**
   * Only functions resolve, so a constructor call gives null here where UAST returns the
   * constructor.
   */
  override fun resolve() = (super.resolve() as? KtFunction)?.let(::KotlinUMethod)
  override val uastChildren get() = valueArguments
  override fun visit(visitor: UastVisitor) = visitor.visitCallExpression(this)
  override fun afterVisit(visitor: UastVisitor) = visitor.afterVisitCallExpression(this)
}

class KotlinUSuperTypeCall(private val psi: KtSuperTypeCallEntry) : KotlinUExpression(psi) {
  override val uastChildren get() = psi.valueArguments.mapNotNull { it.getArgumentExpression()?.toUElement() }
}

class KotlinULambdaExpression(override val sourcePsi: KtLambdaExpression) : KotlinUExpression(sourcePsi), ULambdaExpression {
  private val functionType get() = KotlinResolver.expectedFunctionType(sourcePsi)
  override val valueParameters: List<UParameter>
    get() = sourcePsi.valueParameters.map { it.toUElement() as UParameter }.ifEmpty {
      // Implicit parameters are named it0, it1 and so on, whereas Kotlin UAST names a lambda's
      // single implicit parameter it.
      functionType?.parameters.orEmpty().mapIndexed { i, p -> KotlinUParameter(sourcePsi, p.typeReference?.let(KotlinResolver::resolveType), "it$i") }
    }
  override val parameters: List<UParameter>
    get() = listOfNotNull(functionType?.receiverTypeReference?.let { KotlinReceiverUParameter(sourcePsi, KotlinResolver.resolveType(it)) }) + valueParameters
  override val body get() = KotlinUExpression(sourcePsi.bodyExpression ?: sourcePsi)
  override val uastChildren get() = listOf(body)
  override fun visit(visitor: UastVisitor) = visitor.visitLambdaExpression(this)
}

class KotlinUQualifiedReferenceExpression(override val sourcePsi: KtQualifiedExpression) : KotlinUExpression(sourcePsi), UQualifiedReferenceExpression {
  override val receiver get() = sourcePsi.receiverExpression.toUElement() as UExpression
  override val selector get() = sourcePsi.selectorExpression!!.toUElement() as UExpression
  override val uastChildren get() = listOf(receiver, selector)
  override fun visit(visitor: UastVisitor) = visitor.visitQualifiedReferenceExpression(this)
}

class KotlinUSimpleNameReferenceExpression(override val sourcePsi: KtNameReferenceExpression) : KotlinUExpression(sourcePsi), USimpleNameReferenceExpression {
  override val identifier get() = sourcePsi.getReferencedName()
  override fun visit(visitor: UastVisitor) = visitor.visitSimpleNameReferenceExpression(this)
}

class KotlinUCallableReferenceExpression(override val sourcePsi: KtCallableReferenceExpression) : KotlinUExpression(sourcePsi), UCallableReferenceExpression {
  override val callableName get() = sourcePsi.callableReference.getReferencedName()
  override fun visit(visitor: UastVisitor) = visitor.visitCallableReferenceExpression(this)
}
