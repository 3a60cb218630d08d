// Stand-in for the host IDE.
package org.jetbrains.kotlin.psi

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.*
import org.jetbrains.kotlin.idea.KotlinLanguage
import org.jetbrains.kotlin.lexer.KtModifierKeywordToken
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.psi.parser.KotlinParser
import org.jetbrains.kotlin.psi.resolve.KotlinResolver

abstract class KtElement : PsiElementBase() {
  val containingKtFile: KtFile get() = containingFile as KtFile
  inline fun <reified T : PsiElement> child(): T? = childList.firstOrNull { it is T } as T?
  inline fun <reified T : PsiElement> childrenOf(): List<T> = childList.filterIsInstance<T>()
  /**
   * Never calls the visitor for elements that are not a KtExpression, while in the plugin every
   * KtElement dispatches at least to visitKtElement.
   */
  open fun <R, D> accept(visitor: KtVisitor<R, D>, data: D): R? = null
}

private val PsiElement.isIdentifier get() = this is LeafPsiElement && tokenType == "IDENTIFIER"

class KtFile(override val project: Project, override val virtualFile: VirtualFile, override val document: Document) : KtElement(), PsiFile {
  override val containingFile: PsiFile get() = this
  override var fileText = ""
    private set
  override val name: String get() = virtualFile.name
  override val language get() = KotlinLanguage.INSTANCE
  val packageDirective: KtPackageDirective? get() = child()
  val packageFqName: FqName get() = FqName(packageDirective?.fqName ?: "")
  val importList: KtImportList? get() = child()
  val importDirectives: List<KtImportDirective> get() = importList?.imports.orEmpty()
  val declarations: List<KtDeclaration> get() = childrenOf()

  init { reparse() }

  override fun reparse() {
    fileText = document.text
    childList.clear()
    KotlinParser(this, fileText).parseFile()
    KotlinResolver.invalidate(project)
  }
}

class KtPackageDirective : KtElement() {
  val fqName: String get() = childList.filter { it.isIdentifier }.joinToString(".") { it.text }
}

class KtImportList : KtElement() {
  val imports: List<KtImportDirective> get() = childrenOf()
}

class KtImportDirective : KtElement() {
  val isAllUnder: Boolean get() = text.trimEnd().endsWith("*")
  /**
   * Never null here, even for a bare import keyword, which gives the root name, while the plugin
   * returns null when the directive has no imported reference.
   */
  val importedFqName: FqName? get() = FqName(text.removePrefix("import").substringBefore(" as ").trim().removeSuffix("*").trimEnd('.', ' '))
  val aliasName: String? get() = text.substringAfter(" as ", "").trim().ifEmpty { null }
}

open class KtExpression : KtElement() {
  override fun <R, D> accept(visitor: KtVisitor<R, D>, data: D): R? = visitor.visitExpression(this, data)
}

class KtModifierList : KtElement()

abstract class KtDeclaration : KtExpression(), PsiNamedElement {
  override val name: String? get() = childList.firstOrNull { it.isIdentifier }?.text
  val modifierList: KtModifierList? get() = child()
  fun hasModifier(token: KtModifierKeywordToken): Boolean = modifierList?.childList?.any { it.text == token.value } == true
  val annotationEntries: List<KtAnnotationEntry> get() = modifierList?.childrenOf<KtAnnotationEntry>().orEmpty()
}

class KtTypeReference : KtElement() {
  val typeElement: KtUserType? get() = child()
  val functionType: KtFunctionType? get() = child()
}

class KtFunctionType : KtElement() {
  val receiverTypeReference: KtTypeReference? get() = if (childList.any { it.text == "." }) child() else null
  val parameters: List<KtParameter> get() = child<KtParameterList>()?.parameters.orEmpty()
}

class KtAnnotationEntry : KtElement() {
  val typeReference: KtTypeReference? get() = child()
  val valueArguments: List<KtValueArgument> get() = child<KtValueArgumentList>()?.arguments.orEmpty()
}

class KtUserType : KtElement() {
  val qualifier: KtUserType? get() = child()
  val referenceExpression: KtNameReferenceExpression? get() = child()
  val referencedName: String? get() = referenceExpression?.getReferencedName()
  val typeArguments: List<KtTypeReference> get() = child<KtTypeArgumentList>()?.childrenOf<KtTypeReference>().orEmpty()
}

class KtTypeArgumentList : KtElement()
class KtTypeParameterList : KtElement()
class KtTypeParameter : KtDeclaration()

class KtParameterList : KtElement() {
  val parameters: List<KtParameter> get() = childrenOf()
}

class KtParameter : KtDeclaration() {
  val typeReference: KtTypeReference? get() = child()
  val defaultValue: KtExpression? get() = child()
}

abstract class KtCallableDeclaration : KtDeclaration() {
  open val valueParameters: List<KtParameter> get() = child<KtParameterList>()?.parameters.orEmpty()
  val receiverTypeReference: KtTypeReference? get() = childList.takeWhile { !it.isIdentifier }.filterIsInstance<KtTypeReference>().firstOrNull()
  val typeReference: KtTypeReference? get() = childList.dropWhile { !it.isIdentifier }.filterIsInstance<KtTypeReference>().firstOrNull()
}

abstract class KtFunction : KtCallableDeclaration() {
  val bodyExpression: KtExpression? get() = childrenOf<KtExpression>().lastOrNull()
  val hasBlockBody: Boolean get() = bodyExpression is KtBlockExpression
}

class KtNamedFunction : KtFunction()

class KtPrimaryConstructor : KtFunction() {
  override val name: String? get() = (parent as? KtClassOrObject)?.name
}

class KtFunctionLiteral : KtFunction() {
  override val valueParameters: List<KtParameter> get() = childrenOf()
}

class KtProperty : KtCallableDeclaration() {
  /**
   * Takes the last expression child, so a delegate after by or a get()/set() block counts as the
   * initializer, while the plugin returns only the expression after = or null.
   */
  val initializer: KtExpression? get() = childrenOf<KtExpression>().lastOrNull()
}

abstract class KtClassOrObject : KtDeclaration() {
  val primaryConstructor: KtPrimaryConstructor? get() = child()
  val superTypeListEntries: List<KtSuperTypeListEntry> get() = child<KtSuperTypeList>()?.childrenOf<KtSuperTypeListEntry>().orEmpty()
  val body: KtClassBody? get() = child()
  val declarations: List<KtDeclaration> get() = body?.childrenOf<KtDeclaration>().orEmpty()
  /**
   * Folds only enclosing classes onto the package, so a class declared inside a function still
   * gets a name here, while the plugin gives null for local classes.
   */
  val fqName: FqName?
    get() = name?.let { n -> generateSequence(parent) { it.parent }.filterIsInstance<KtClassOrObject>().toList().asReversed().fold(containingKtFile.packageFqName) { fq, c -> fq.child("${c.name}") }.child(n) }
}

class KtClass : KtClassOrObject()

class KtObjectDeclaration : KtClassOrObject() {
  val isCompanion: Boolean get() = hasModifier(KtModifierKeywordToken("companion"))
  override val name: String? get() = super.name ?: if (isCompanion) "Companion" else null
}

class KtClassBody : KtElement()
class KtSuperTypeList : KtElement()

open class KtSuperTypeListEntry : KtElement() {
  val typeReference: KtTypeReference? get() = child()
  val typeAsUserType: KtUserType? get() = typeReference?.typeElement
}

class KtSuperTypeCallEntry : KtSuperTypeListEntry() {
  val valueArguments: List<KtValueArgument> get() = child<KtValueArgumentList>()?.arguments.orEmpty()
}

class KtBlockExpression : KtExpression() {
  val statements: List<KtExpression> get() = childrenOf()
}

class KtValueArgumentList : KtElement() {
  val arguments: List<KtValueArgument> get() = childrenOf()
}

open class KtValueArgument : KtElement() {
  fun getArgumentExpression(): KtExpression? = child()
  /**
   * Returns the name as a String, while the plugin returns a KtValueArgumentName element or null.
   */
  fun getArgumentName(): String? = childList.takeWhile { it !is KtExpression }.firstOrNull { it.isIdentifier }?.text
  val isNamed: Boolean get() = getArgumentName() != null
}

class KtLambdaArgument : KtValueArgument() {
  fun getLambdaExpression(): KtLambdaExpression? = getArgumentExpression() as? KtLambdaExpression
}

abstract class KtReferenceExpression : KtExpression() {
  override val reference: PsiReference?
    get() = object : PsiReference {
      override val element get() = this@KtReferenceExpression
      override fun resolve() = KotlinResolver.resolve(element)
    }
}

open class KtNameReferenceExpression : KtReferenceExpression() {
  fun getReferencedName(): String = text.removeSurrounding("`")
}

class KtOperationReferenceExpression : KtNameReferenceExpression()

class KtCallExpression : KtReferenceExpression() {
  val calleeExpression: KtExpression? get() = childList.firstOrNull() as? KtExpression
  val valueArgumentList: KtValueArgumentList? get() = child()
  val lambdaArguments: List<KtLambdaArgument> get() = childrenOf()
  val valueArguments: List<KtValueArgument> get() = valueArgumentList?.arguments.orEmpty() + lambdaArguments
  val typeArguments: List<KtTypeReference> get() = child<KtTypeArgumentList>()?.childrenOf<KtTypeReference>().orEmpty()
}

class KtLambdaExpression : KtExpression() {
  val functionLiteral: KtFunctionLiteral get() = child()!!
  val valueParameters: List<KtParameter> get() = functionLiteral.valueParameters
  val bodyExpression: KtBlockExpression? get() = functionLiteral.child()
}

abstract class KtQualifiedExpression : KtExpression() {
  val receiverExpression: KtExpression get() = childList.first() as KtExpression
  val selectorExpression: KtExpression? get() = childList.drop(1).filterIsInstance<KtExpression>().lastOrNull()
}

class KtDotQualifiedExpression : KtQualifiedExpression()
class KtSafeQualifiedExpression : KtQualifiedExpression()

class KtCallableReferenceExpression : KtExpression() {
  val receiverExpression: KtExpression? get() = childList.firstOrNull().takeIf { it is KtExpression && it !== callableReference } as KtExpression?
  val callableReference: KtNameReferenceExpression get() = childList.last { it is KtNameReferenceExpression } as KtNameReferenceExpression
}

class KtStringTemplateExpression : KtExpression() {
  val hasInterpolation: Boolean get() = childList.any { it is KtExpression }
  val plainContent: String get() = text.removeSurrounding("\"\"\"").removeSurrounding("\"")
}

class KtConstantExpression : KtExpression()

class KtBinaryExpression : KtExpression() {
  val left: KtExpression? get() = childList.firstOrNull() as? KtExpression
  val right: KtExpression? get() = childList.lastOrNull() as? KtExpression
  val operationReference: KtOperationReferenceExpression? get() = child()
}

class KtParenthesizedExpression : KtExpression()
class KtPrefixExpression : KtExpression()

class KtIfExpression : KtExpression()
class KtReturnExpression : KtExpression()

class KtThrowExpression : KtExpression() {
  val thrownExpression: KtExpression? get() = child()
}

class KtThisExpression : KtExpression()

open class KtVisitor<R, D> {
  open fun visitExpression(expression: KtExpression, data: D): R? = null
}

class KtPsiFactory(val project: Project) {
  fun createFile(name: String, text: String): KtFile = KtFile(project, VirtualFile(null, name), Document(text))
}
