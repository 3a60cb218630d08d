// Stand-in for the host IDE.
package org.jetbrains.kotlin.lexer

/**
 * These tokens compare by their text here, while the compiler's keyword tokens are singletons
 * compared by identity.
 */
data class KtModifierKeywordToken(val value: String)

object KtTokens {
  val OVERRIDE_KEYWORD = KtModifierKeywordToken("override")
}
