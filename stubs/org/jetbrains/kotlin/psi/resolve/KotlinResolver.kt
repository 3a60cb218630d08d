// Stand-in for the host IDE.
package org.jetbrains.kotlin.psi.resolve

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.*
import com.intellij.psi.search.GlobalSearchScope
import java.util.WeakHashMap
import org.jetbrains.kotlin.psi.*

object KotlinResolver {
  private class Index(files: List<KtFile>) {
    val packages = files.groupBy({ it.packageFqName.asString() }, { it.declarations }).mapValues { it.value.flatten() }
    val classes = files.flatMap { f -> f.declarations.flatMap(::classesIn) }.associateBy { it.fqName!!.asString() }
    val callables = files.flatMap { it.declarations }.filter { it is KtCallableDeclaration && it.receiverTypeReference != null }
  }

  private val libraries = WeakHashMap<Project, List<KtFile>>()
  private val indexes = WeakHashMap<Project, Index>()
  private val types = WeakHashMap<KtTypeReference, PsiType?>()
  private val inProgress = HashSet<Any>()

  fun invalidate(project: Project) { indexes.remove(project) }

  private fun classesIn(d: PsiElement): List<KtClassOrObject> =
    if (d is KtClassOrObject && d.name != null) listOf(d) + d.declarations.flatMap(::classesIn) else emptyList()

  private fun index(project: Project) = indexes[project] ?: run {
    val manager = PsiManager.getInstance(project)
    val files = GlobalSearchScope.projectScope(project).files.mapNotNull { manager.findFile(it) as? KtFile }
    val ktor = project.modules.any { m -> m.dependencies.any { it.coordinates.groupId == "io.ktor" } }
    val library = if (!ktor) emptyList() else libraries.getOrPut(project) {
      val text = KotlinResolver::class.java.getResource("/ktor-api.txt")!!.readText()
      text.split(Regex("(?m)^(?=package )")).filter { it.isNotBlank() }
        .mapIndexed { i, t -> KtFile(project, VirtualFile(null, "ktor-api-$i.kt"), Document(t)) }
    }
    Index(files + library).also { indexes[project] = it }
  }

  private fun visible(file: KtFile, name: String): List<KtDeclaration> {
    val index = index(file.project)
    fun inPackage(p: String) = index.packages[p].orEmpty().filter { it.name == name }
    val imports = file.importDirectives.flatMap { d ->
      val fq = d.importedFqName ?: return@flatMap emptyList()
      when {
        d.isAllUnder -> inPackage(fq.asString())
        (d.aliasName ?: fq.shortName()) == name -> inPackage(fq.parent().asString()).filter { it.name == fq.shortName() } + listOfNotNull(index.classes[fq.asString()])
        else -> emptyList()
      }
    }
    val library = if (file.virtualFile.file == null) index.packages.values.flatten().filter { it.name == name } else emptyList()
    // Kotlin ranks explicit imports above same-package declarations, and both above star imports.
    // Its default imports also cover kotlin.collections, kotlin.text and more. Here the package
    // comes first, both import kinds follow in source order, and only the kotlin package is added,
    // so callers that take the first match can pick a different declaration than the compiler
    // would.
    return file.declarations.filter { it.name == name } + inPackage(file.packageFqName.asString()) + imports + inPackage("kotlin") + library
  }

  private fun lookup(name: String, at: PsiElement, receivers: Boolean = true): List<PsiElement> {
    val result = mutableListOf<PsiElement>()
    var e: PsiElement = at
    while (true) {
      val p = e.parent ?: break
      when (p) {
        is KtBlockExpression -> result += p.statements.takeWhile { it !== e }.filter { it is KtDeclaration && it.name == name }
        is KtFunction -> result += p.valueParameters.filter { it.name == name }
        is KtClassBody -> result += members(classType(p.parent as KtClassOrObject), name, p)
        is KtFile -> result += visible(p, name)
      }
      if (p is KtFunction && receivers) implicitReceiver(p)?.let { result += members(it, name, p) }
      e = p
    }
    return result.distinct()
  }

  private fun members(type: PsiType, name: String, at: PsiElement): List<PsiElement> {
    val c = index(at.project).classes[type.canonicalText]
    val own = c?.declarations.orEmpty().filter { it.name == name } + c?.primaryConstructor?.valueParameters.orEmpty().filter { it.name == name }
    val extensions = visible(at.containingFile as KtFile, name).filter { d ->
      d is KtCallableDeclaration && d.receiverTypeReference?.let(::resolveType)?.let { isSubtype(type, it) } == true
    }
    return own + extensions + type.superTypes.flatMap { members(it, name, at) }
  }

  fun isSubtype(type: PsiType, of: PsiType): Boolean =
    type == of || of.canonicalText == "kotlin.Any" || type.superTypes.any { isSubtype(it, of) }

  fun classType(c: KtClassOrObject): PsiType =
    PsiType(c.fqName!!.asString()) { c.superTypeListEntries.mapNotNull { it.typeReference?.let(::resolveType) } }

  fun resolveType(ref: KtTypeReference) =
    if (types.containsKey(ref)) types[ref] else {
      types[ref] = null
      ref.typeElement?.let(::resolveClass)?.let(::classType).also { types[ref] = it }
    }

  private fun resolveClass(type: KtUserType): KtClassOrObject? {
    val name = type.referencedName ?: return null
    type.qualifier?.let { q ->
      return resolveClass(q)?.declarations?.firstOrNull { it is KtClassOrObject && it.name == name } as KtClassOrObject?
        ?: index(type.project).classes[q.text.filterNot(Char::isWhitespace) + "." + name]
    }
    return lookup(name, type, receivers = false).firstOrNull { it is KtClassOrObject } as KtClassOrObject?
  }

  fun resolve(element: KtElement): PsiElement? = when (element) {
    is KtCallExpression -> element.calleeExpression?.let(::resolve)
    is KtSuperTypeCallEntry -> element.typeAsUserType?.let(::resolveClass)
    is KtUserType -> resolveClass(element)
    is KtCallableReferenceExpression -> resolve(element.callableReference)
    is KtQualifiedExpression -> element.selectorExpression?.let(::resolve)
    is KtNameReferenceExpression -> guarded(element) { resolveName(element) }
    else -> null
  }

  private fun <T> guarded(key: Any, compute: () -> T?): T? {
    // The compiler has no such limit: once more than 40 resolutions are nested, or the same key is
    // re-entered, this yields null instead of a result.
    if (inProgress.size > 40 || !inProgress.add(key)) return null
    try { return compute() } finally { inProgress.remove(key) }
  }

  private fun resolveName(ref: KtNameReferenceExpression): PsiElement? {
    val name = ref.getReferencedName()
    if (ref.parent is KtUserType) return resolveClass(ref.parent as KtUserType)
    val call = (ref.parent as? KtCallExpression)?.takeIf { it.calleeExpression === ref }
    val expression = call ?: ref
    val receiver = (expression.parent as? KtQualifiedExpression)?.takeIf { it.selectorExpression === expression }?.receiverExpression
      ?: (ref.parent as? KtCallableReferenceExpression)?.receiverExpression
    val candidates = when (receiver) {
      null -> lookup(name, ref)
      else -> {
        val receiverDeclaration = (receiver as? KtNameReferenceExpression)?.let(::resolve)
        val type = expressionType(receiver)
        when {
          receiverDeclaration is KtClassOrObject && receiverDeclaration !is KtObjectDeclaration ->
            receiverDeclaration.declarations.filter { it is KtObjectDeclaration && it.isCompanion }.flatMap { (it as KtClassOrObject).declarations }
              .filter { it.name == name } + receiverDeclaration.declarations.filter { it is KtClassOrObject && it.name == name }
          type != null -> members(type, name, ref)
          else -> index(ref.project).callables.filter { it.name == name }
        }
      }
    }
    if (call == null) return candidates.firstOrNull { it !is KtNamedFunction } ?: candidates.firstOrNull()
    // Overloads are picked by argument count, by named arguments and by how many positional
    // argument types match exactly, not by the compiler's most-specific rule, so ties go to the
    // first candidate found.
    return candidates.filter { it !is KtFunction || accepts(it, call) }.maxByOrNull { if (it is KtFunction) score(it, call) else 0 }
  }

  private fun accepts(function: KtFunction, call: KtCallExpression): Boolean {
    val parameters = function.valueParameters
    val count = call.valueArguments.size
    val required = parameters.count { it.defaultValue == null && !it.hasModifier(VARARG) }
    if (count < required || count > parameters.size && parameters.none { it.hasModifier(VARARG) }) return false
    if (call.lambdaArguments.isNotEmpty() && parameters.lastOrNull()?.typeReference?.functionType == null) return false
    return call.valueArguments.all { a -> a.getArgumentName()?.let { n -> parameters.any { it.name == n } } ?: true }
  }

  private val VARARG = org.jetbrains.kotlin.lexer.KtModifierKeywordToken("vararg")

  private fun score(function: KtFunction, call: KtCallExpression) =
    call.valueArgumentList?.arguments.orEmpty().withIndex().count { (i, a) ->
      val expected = function.valueParameters.getOrNull(i)?.typeReference?.let(::resolveType)
      expected != null && a.getArgumentExpression()?.let(::expressionType) == expected
    }

  fun receiverType(element: KtElement): PsiType? {
    (element.parent as? KtQualifiedExpression)?.takeIf { it.selectorExpression === element }?.let { return expressionType(it.receiverExpression) }
    val declaration = resolve(element) as? KtCallableDeclaration ?: return null
    val declared = declaration.receiverTypeReference?.let(::resolveType)
      ?: (declaration.parent?.parent as? KtClassOrObject)?.let(::classType)
      ?: if (declaration.receiverTypeReference == null) return null else null
    return implicitReceivers(element).firstOrNull { declared == null || isSubtype(it, declared) }
  }

  private fun implicitReceivers(at: PsiElement) =
    generateSequence(at) { it.parent }.mapNotNull { p ->
      when (p) {
        is KtFunction -> implicitReceiver(p)
        is KtClassBody -> classType(p.parent as KtClassOrObject)
        else -> null
      }
    }.toList()

  private fun implicitReceiver(function: KtFunction) =
    (if (function is KtFunctionLiteral) expectedFunctionType(function.parent as KtLambdaExpression)?.receiverTypeReference else function.receiverTypeReference)
      ?.let(::resolveType)

  fun expectedFunctionType(lambda: KtLambdaExpression): KtFunctionType? {
    val argument = lambda.parent as? KtValueArgument ?: return null
    val call = argument.parent as? KtCallExpression ?: argument.parent?.parent as? KtCallExpression ?: return null
    val parameters = when (val d = resolve(call)) {
      is KtFunction -> d.valueParameters
      is KtClass -> d.primaryConstructor?.valueParameters
      else -> null
    } ?: return null
    val parameter = when {
      argument is KtLambdaArgument -> parameters.lastOrNull()
      argument.getArgumentName() != null -> parameters.firstOrNull { it.name == argument.getArgumentName() }
      else -> parameters.getOrNull(call.valueArgumentList!!.arguments.indexOf(argument))
    }
    return parameter?.typeReference?.functionType
  }

  private fun lambdaParameterType(p: KtParameter): PsiType? {
    val literal = p.parent as? KtFunctionLiteral ?: return null
    val lambda = literal.parent as KtLambdaExpression
    val type = expectedFunctionType(lambda)?.parameters?.getOrNull(literal.valueParameters.indexOf(p))?.typeReference ?: return null
    val call = generateSequence(lambda.parent) { it.parent }.first { it is KtCallExpression } as KtCallExpression
    val index = (resolve(call) as? KtFunction)?.child<KtTypeParameterList>()?.childrenOf<KtTypeParameter>()?.indexOfFirst { it.name == type.text }
    return call.typeArguments.getOrNull(index ?: -1)?.let(::resolveType) ?: resolveType(type)
  }

  fun expressionType(e: KtElement): PsiType? = guarded(e to 0) {
    when (e) {
      is KtStringTemplateExpression -> PsiType("kotlin.String")
      is KtConstantExpression -> when {
        e.text == "true" || e.text == "false" -> "Boolean"
        e.text == "null" -> null
        e.text.startsWith("'") -> "Char"
        // A literal such as 1.5f counts as Double here, and 2f or 1u counts as Int, while Kotlin
        // types them as Float and UInt.
        e.text.endsWith("L") -> "Long"
        '.' in e.text -> "Double"
        else -> "Int"
      }?.let { PsiType("kotlin.$it") }
      is KtParenthesizedExpression -> e.child<KtExpression>()?.let(::expressionType)
      is KtQualifiedExpression -> e.selectorExpression?.let(::expressionType)
      is KtThisExpression -> implicitReceivers(e).firstOrNull()
      is KtBinaryExpression -> when (e.operationReference?.text) {
        "as", "as?" -> e.child<KtTypeReference>()?.let(::resolveType)
        "?:" -> e.left?.let(::expressionType)
        "==", "!=", "<", ">", "<=", ">=", "&&", "||", "is", "!is", "in", "!in" -> PsiType("kotlin.Boolean")
        else -> null
      }
      is KtCallExpression, is KtNameReferenceExpression -> when (val d = resolve(e)) {
        is KtNamedFunction -> d.typeReference?.let(::resolveType) ?: d.bodyExpression?.takeUnless { d.hasBlockBody }?.let(::expressionType)
        is KtObjectDeclaration -> classType(d)
        is KtClassOrObject -> if (e is KtCallExpression) classType(d) else null
        is KtProperty -> d.typeReference?.let(::resolveType) ?: d.initializer?.let(::expressionType)
        is KtParameter -> d.typeReference?.let(::resolveType) ?: lambdaParameterType(d)
        else -> null
      }
      else -> null
    }
  }
}
