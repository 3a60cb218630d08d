package io.ktor.ide.oas

import com.intellij.microservices.oas.OasSchema
import org.jetbrains.uast.UElement
import org.jetbrains.uast.visitor.AbstractUastVisitor

/** An exception class by its qualified name. */
data class TypeDescriptor(val fqName: String)

/** Collects the responses of each `exception<T>` handler of StatusPages configurations. */
class StatusPagesVisitor(private val knownSchemas: Map<String, OasSchema>) : AbstractUastVisitor() {
  val mapping: Map<TypeDescriptor, List<PartiallyKnownOasResponse>> = mutableMapOf()
}

object IncludedModulesSearcher {
  /** The StatusPages configuration functions that an application module calls. */
  fun getIncludedApplicationModules(module: UElement): List<UElement> = TODO("OpenAPI: issue 4")
}
