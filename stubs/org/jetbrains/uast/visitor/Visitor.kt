// Stand-in for the host IDE.
package org.jetbrains.uast.visitor

import org.jetbrains.uast.*

interface UastVisitor {
  // UAST leaves visitElement abstract, but here it defaults to false, so every visitor descends
  // into children.
  fun visitElement(node: UElement) = false
  fun visitFile(node: UFile) = visitElement(node)
  fun visitClass(node: UClass) = visitElement(node)
  fun visitMethod(node: UMethod) = visitElement(node)
  fun visitParameter(node: UParameter) = visitElement(node)
  fun visitExpression(node: UExpression) = visitElement(node)
  fun visitCallExpression(node: UCallExpression) = visitExpression(node)
  fun visitLambdaExpression(node: ULambdaExpression) = visitExpression(node)
  fun visitQualifiedReferenceExpression(node: UQualifiedReferenceExpression) = visitExpression(node)
  fun visitSimpleNameReferenceExpression(node: USimpleNameReferenceExpression) = visitExpression(node)
  fun visitCallableReferenceExpression(node: UCallableReferenceExpression) = visitExpression(node)
  fun afterVisitElement(node: UElement) {}
  fun afterVisitCallExpression(node: UCallExpression) = afterVisitElement(node)
}

abstract class AbstractUastVisitor : UastVisitor
