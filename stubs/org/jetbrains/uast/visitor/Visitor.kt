// Stand-in for the host IDE, not the host itself.
package org.jetbrains.uast.visitor

import org.jetbrains.uast.*

interface UastVisitor {
  fun visitElement(node: UElement): Boolean
  fun visitFile(node: UFile): Boolean = visitElement(node)
  fun visitClass(node: UClass): Boolean = visitElement(node)
  fun visitMethod(node: UMethod): Boolean = visitElement(node)
  fun visitParameter(node: UParameter): Boolean = visitElement(node)
  fun visitExpression(node: UExpression): Boolean = visitElement(node)
  fun visitCallExpression(node: UCallExpression): Boolean = visitExpression(node)
  fun visitLambdaExpression(node: ULambdaExpression): Boolean = visitExpression(node)
  fun visitQualifiedReferenceExpression(node: UQualifiedReferenceExpression): Boolean = visitExpression(node)
  fun visitSimpleNameReferenceExpression(node: USimpleNameReferenceExpression): Boolean = visitExpression(node)
  fun visitCallableReferenceExpression(node: UCallableReferenceExpression): Boolean = visitExpression(node)
  fun afterVisitElement(node: UElement) {}
  fun afterVisitCallExpression(node: UCallExpression) = afterVisitElement(node)
}

abstract class AbstractUastVisitor : UastVisitor {
  override fun visitElement(node: UElement): Boolean = false
}
