// Stand-in for the host IDE.
package org.jetbrains.uast.expressions

import org.jetbrains.uast.UExpression

interface UInjectionHost : UExpression {
  val isString: Boolean
  fun evaluateToString(): String?
}
