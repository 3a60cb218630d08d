package io.ktor.ide.oas

import com.intellij.microservices.oas.OasValue
import com.intellij.psi.PsiElement
import org.jetbrains.kotlin.psi.KtVisitor

/** Builds the example value that a Kotlin expression stands for. */
object ExamplesVisitor : KtVisitor<OasValue?, Map<String, OasValue>>() {
  // issue 4 fills the visits, the users of MAP_CREATION_CALLS and ARRAY_CREATION_CALLS
}

/** The comment written just before the element, without its comment markers. */
fun PsiElement?.getElementComment(): String? = TODO("OpenAPI: issue 4")
