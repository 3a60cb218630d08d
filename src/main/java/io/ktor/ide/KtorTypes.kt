/*
 * Type and call predicates that recognise Ktor routing code in Kotlin PSI and UAST, matching
 * canonical type text against the class-name lists in KtorUtils. A type may be checked for an
 * exact match or for an inherited route type. collectUrlMappingsInside is the entry point: it runs
 * a KtorRoutingVisitor over an element and returns the visitor's sorted mappings.
 */
package io.ktor.ide

import com.intellij.psi.PsiType
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.uast.UCallExpression
import org.jetbrains.uast.UElement
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.UMethod
import org.jetbrains.uast.kotlin.KotlinReceiverUParameter
import org.jetbrains.uast.toUElement

/**
 * Walks the hierarchy one level at a time: the first list holds just this type, each next one the
 * direct supertypes of the previous list, and the sequence ends at the first empty level. A
 * supertype shared by two branches appears more than once.
 */
fun PsiType.withSupertypes(): Sequence<PsiType> =
  generateSequence(listOf(this)) { types -> types.flatMap { it.superTypes }.ifEmpty { null } }.flatten()

/**
 * Unlike isRoute, a subtype of a route class also counts here, and a null type gives false.
 */
fun PsiType?.inheritsRoute(): Boolean = this?.withSupertypes()?.any { it.canonicalText in ROUTE_CLASSES } == true

@JvmName("typeIsApplication")
fun PsiType?.isApplication(): Boolean = this?.canonicalText in APPLICATION_CLASSES

fun isApplication(type: PsiType): Boolean = type.isApplication()

fun isRoute(type: PsiType): Boolean = type.canonicalText in ROUTE_CLASSES

fun isRouting(type: PsiType): Boolean = type.canonicalText in ROUTING_CLASSES

fun PsiType?.isEqualTo(fqName: String): Boolean = this?.canonicalText == fqName

fun getArgumentOfType(call: UCallExpression, fqName: String): UExpression? =
  call.valueArguments.firstOrNull { it.expressionType.isEqualTo(fqName) }

/**
 * Matched by callee text only, so any call to a function named embeddedServer qualifies.
 */
fun isEmbeddedServerCall(call: KtCallExpression): Boolean = call.calleeExpression?.text == "embeddedServer"

/**
 * True only for a function declared with an Application receiver, as in fun Application.module(),
 * because UAST shows the receiver as the first parameter.
 */
fun isApplicationExtension(function: KtNamedFunction): Boolean =
  ((function.toUElement() as? UMethod)?.uastParameters?.firstOrNull() as? KotlinReceiverUParameter)?.type.isApplication()

fun collectUrlMappingsInside(uElement: UElement?, collectTags: Boolean): List<KtorUrlMapping> {
  val visitor = KtorRoutingVisitor(collectTags)
  // A null element is not visited at all.
  uElement?.accept(visitor)
  return visitor.sortedMappings
}

fun <T, R> Sequence<T>.flatMapIterable(transform: (T) -> Iterable<R>): Sequence<R> = flatMap(transform)
