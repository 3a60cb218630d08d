// Stand-in for the host IDE, not the host itself.
package org.jetbrains.kotlin.psi.parser

import org.jetbrains.kotlin.psi.KtFile

class KotlinParser(private val file: KtFile, private val text: String) {
  fun parseFile(): Unit = TODO("Kotlin parser: issue 3")
}
