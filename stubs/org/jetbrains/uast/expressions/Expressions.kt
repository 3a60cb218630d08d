// Stand-in for the host IDE, not the host itself.
package org.jetbrains.uast.expressions

import org.jetbrains.uast.UExpression

interface UInjectionHost : UExpression {
  val isString: Boolean
  fun evaluateToString(): String?
}
