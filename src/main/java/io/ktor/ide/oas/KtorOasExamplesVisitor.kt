/*
 * Turns Kotlin expressions used as response bodies into OpenAPI example values. getExample chooses
 * a path by element kind. String literals and interpolations are evaluated to plain strings, while
 * calls and references are walked by ExamplesVisitor, which rebuilds collection, map and
 * constructor calls into nested array and object values. getElementComment finds the nearest
 * comment attached to an element, and that comment becomes the example description. toPlainValue
 * turns the value tree back into ordinary lists, maps and strings.
 */
package io.ktor.ide.oas

import com.intellij.microservices.oas.OasArrayValue
import com.intellij.microservices.oas.OasExample
import com.intellij.microservices.oas.OasObjectValue
import com.intellij.microservices.oas.OasStringValue
import com.intellij.microservices.oas.OasValue
import com.intellij.psi.PsiElement
import org.jetbrains.kotlin.psi.KtBinaryExpression
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtClass
import org.jetbrains.kotlin.psi.KtElement
import org.jetbrains.kotlin.psi.KtExpression
import org.jetbrains.kotlin.psi.KtProperty
import org.jetbrains.kotlin.psi.KtVisitor
import org.jetbrains.uast.UCallExpression
import org.jetbrains.uast.UElement
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.UReferenceExpression
import org.jetbrains.uast.resolveToUElement
import org.jetbrains.uast.toUElement
import org.jetbrains.uast.UastLiteralUtils
import org.jetbrains.uast.UastUtils
import org.jetbrains.uast.expressions.UInjectionHost

/**
 * Callee names treated as collection builders, matched by callee text only, whose arguments become
 * array items; for example, listOf(1, 2) yields an array of "1" and "2".
 */
val ARRAY_CREATION_CALLS: Set<String> = setOf("arrayOf",
                                         "booleanArrayOf",
                                         "byteArrayOf",
                                         "charArrayOf",
                                         "doubleArrayOf",
                                         "floatArrayOf",
                                         "intArrayOf",
                                         "longArrayOf",
                                         "shortArrayOf",
                                         "arrayListOf",
                                         "hashSetOf",
                                         "linkedSetOf",
                                         "linkedStringSetOf",
                                         "listOf",
                                         "listOfNotNull",
                                         "mutableListOf",
                                         "mutableSetOf",
                                         "setOf",
                                         "sortedSetOf",
                                         "stringSetOf",
                                         "List",
                                         "Array",
                                         "Set",
                                         "MutableList",
                                         "MutableSet")

/**
 * Callee names treated as map builders, where only binary arguments such as "a" to 1 become object
 * properties.
 */
private val MAP_CREATION_CALLS: Set<String> = setOf("hashMapOf",
                                         "linkedMapOf",
                                         "linkedStringMapOf",
                                         "mapOf",
                                         "mutableMapOf",
                                         "sortedMapOf",
                                         "stringMapOf",
                                         "Map",
                                         "MutableMap")

/**
 * Yields at most one example, always keyed "Example#1". A null or unsupported element gives an
 * empty map. String hosts are checked before calls, so a string template never reaches the
 * visitor.
 */
fun UElement?.getExample(): Map<String, OasExample> {
    return if (this is UInjectionHost && this.isString) {
        // A string that cannot be evaluated still yields an example, with an empty value.
        val result = this.evaluateToString() ?: ""
        mapOf("Example#1" to OasExample.Builder(OasStringValue(result)).build())
    }
    else if (this is UExpression && UastLiteralUtils.getSourceInjectionHost(this) != null) {
        val result: String = UastUtils.evaluateString(this) ?: ""
        mapOf("Example#1" to OasExample.Builder(OasStringValue(result)).build())
    }
    else if (this is UCallExpression) {
        // The value is built from the call's structure, and the description comes from a comment
        // on the call itself.
        val message = (this.sourcePsi as? KtElement)?.accept(ExamplesVisitor, emptyMap())
        if (message != null) mapOf("Example#1" to OasExample(null, this.sourcePsi?.getElementComment(), message)) else emptyMap()
    }
    else if (this is UReferenceExpression) {
        // The value comes from the reference, which the visitor follows to a property initializer.
        // The description comes from the resolved declaration, so a comment above a val line
        // describes the example.
        val resolvedMethodCall = this.resolveToUElement()
        val message = (this.sourcePsi as? KtElement)?.accept(ExamplesVisitor, emptyMap())
        if (message != null) mapOf("Example#1" to OasExample(null, resolvedMethodCall?.sourcePsi.getElementComment(), message)) else emptyMap()
    }
    else emptyMap()
}

/**
 * The data map is passed unchanged through every recursive call. A null result means the
 * expression could not become a value, and callers drop it.
 */
object ExamplesVisitor : KtVisitor<OasValue?, Map<String, OasValue>>() {
  /**
   * Constant evaluation runs first, so 1 + 2 becomes "3" before any structure is considered. A
   * reference to a property then follows its initializer, and only after that are calls inspected.
   */
  override fun visitExpression(expression: KtExpression, data: Map<String, OasValue>): OasValue? {
    (expression.toUElement() as? UExpression)?.evaluate()?.let { return OasStringValue("$it") }
    val declaration = expression.reference?.resolve()
    // A property with no initializer gives null.
    if (declaration is KtProperty) return declaration.initializer?.accept(this, data)
    if (expression !is KtCallExpression) return null
    val arguments = expression.valueArguments.mapNotNull { it.getArgumentExpression() }
    val name = expression.calleeExpression?.text
    return when {
      // Arguments that cannot be evaluated are skipped, so the array can be shorter than the
      // argument list.
      name in ARRAY_CREATION_CALLS -> OasArrayValue(arguments.mapNotNull { it.accept(this, data) })
      // For mapOf("a" to 1), the left text "a" has its quotes trimmed to give key a, and the right
      // side evaluates to "1". A later duplicate key overwrites an earlier one through toMap.
      name in MAP_CREATION_CALLS -> OasObjectValue(arguments.filterIsInstance<KtBinaryExpression>()
        .mapNotNull { pair -> pair.right?.accept(this, data)?.let { pair.left!!.text.trim('"') to it } }.toMap())
      // For a constructor call, named arguments use their own name, and positional ones take the
      // primary-constructor parameter at the same index. If neither exists, the key becomes the
      // text "null".
      declaration is KtClass -> OasObjectValue(expression.valueArguments.withIndex().mapNotNull { (i, argument) ->
        val property = argument.getArgumentName() ?: declaration.primaryConstructor?.valueParameters?.getOrNull(i)?.name
        argument.getArgumentExpression()?.accept(this, data)?.let { "$property" to it }
      }.toMap())
      else -> null
    }
  }
}

/**
 * Walks up through parents whose text range ends where the element's does, so comments on an
 * enclosing statement or declaration count. The first ancestor that has comments wins. Slashes,
 * asterisks and spaces are trimmed from each comment before they are joined with newlines.
 */
fun PsiElement?.getElementComment(): String? = this?.let { element ->
  generateSequence(element) { it.parent }.takeWhile { it.textRange.endOffset == element.textRange.endOffset }
    .firstNotNullOfOrNull { it.toUElement()?.comments?.ifEmpty { null } }?.joinToString("\n") { it.text.trim('/', '*', ' ') }
}

/**
 * Strings stay strings, objects become maps and arrays become lists, all recursively, and null
 * stays null.
 */
fun OasValue?.toPlainValue(): Any? = when (this) {
  is OasStringValue -> value
  is OasObjectValue -> properties.mapValues { it.value.toPlainValue() }
  is OasArrayValue -> items.map { it.toPlainValue() }
  null -> null
}
