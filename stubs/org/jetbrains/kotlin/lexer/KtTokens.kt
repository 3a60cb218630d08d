// Stand-in for the Kotlin plugin's tokens (org.jetbrains.kotlin.lexer): not the host itself.
package org.jetbrains.kotlin.lexer

data class KtModifierKeywordToken(val value: String)

object KtTokens {
  val OVERRIDE_KEYWORD = KtModifierKeywordToken("override")
  val DATA_KEYWORD = KtModifierKeywordToken("data")
}
