// Stand-in for the host IDE.
package org.jetbrains.kotlin.psi.parser

import com.intellij.psi.*
import org.jetbrains.kotlin.psi.*

private class Token(val type: String, val start: Int, val end: Int) {
  val trivia get() = type == "WS" || type == "COMMENT"
}

private val KEYWORDS = setOf(
  "package", "import", "fun", "class", "interface", "object", "val", "var", "return", "throw", "if", "else", "when", "try",
  "catch", "finally", "for", "while", "do", "true", "false", "null", "this", "super", "is", "as", "in", "typealias", "break", "continue",
)
private val MODIFIERS = setOf(
  "data", "override", "private", "public", "internal", "protected", "companion", "suspend", "inline", "open", "abstract", "sealed",
  "enum", "annotation", "operator", "infix", "lateinit", "const", "vararg", "crossinline", "noinline", "reified", "inner", "tailrec", "external",
)
private val DECLARATIONS = setOf("fun", "val", "var", "class", "interface", "object", "typealias")
private val OPERATORS = listOf(
  "===", "!==", "..<", "?.", "?:", "::", "->", "==", "!=", "<=", ">=", "&&", "||", "++", "--", "+=", "-=", "*=", "/=", "%=", "!!", "..",
)
private val BINARY = setOf("=", "+=", "-=", "*=", "/=", "%=", "==", "!=", "===", "!==", "<", ">", "<=", ">=", "&&", "||", "?:", "+", "-", "*", "/", "%", "..", "..<", "in", "is", "as")

class KotlinParser(private val file: KtFile, private val text: String) {
  private val tokens = mutableListOf<Token>().also { lex(0, it, false) }
  private var pos = 0
  private var lastEnd = 0
  private var current: PsiElementBase = file
  private var typeStop = Int.MAX_VALUE

  fun parseFile() {
    file.startOffset = 0
    file.endOffset = text.length
    if (at == "package") node(KtPackageDirective()) { advance(); dottedName() }
    if (at == "import") node(KtImportList()) {
      while (at == "import") node(KtImportDirective()) {
        advance(); dottedName()
        if (at == "." && peek(1) == "*") { advance(); advance() }
        if (at == "as") { advance(); advance() }
      }
    }
    statements(null)
    trivia()
  }

  private fun lex(from: Int, out: MutableList<Token>, inTemplate: Boolean): Int {
    var i = from
    var depth = 0
    while (i < text.length) {
      val c = text[i]
      val start = i
      val type = when {
        c.isWhitespace() -> { while (i < text.length && text[i].isWhitespace()) i++; "WS" }
        text.startsWith("//", i) -> { i = text.indexOf('\n', i).let { if (it < 0) text.length else it }; "COMMENT" }
        // Ends at the first closing marker, so nested block comments are not tracked, and KDoc is
        // an ordinary comment, while the Kotlin lexer nests block comments and gives KDoc its own
        // element.
        text.startsWith("/*", i) -> { i = text.indexOf("*/", i + 2).let { if (it < 0) text.length else it + 2 }; "COMMENT" }
        c == '"' -> { i = lexString(i, out); continue }
        c == '\'' -> { i++; while (i < text.length && text[i] != '\'') i += if (text[i] == '\\') 2 else 1; i++; "NUMBER" }
        c.isDigit() -> { while (isWordChar(i) || text.getOrNull(i) == '.' && text.getOrNull(i + 1)?.isDigit() == true) i++; "NUMBER" }
        c == '`' -> { i = text.indexOf('`', i + 1) + 1; "IDENTIFIER" }
        c.isLetter() || c == '_' -> {
          while (isWordChar(i)) i++
          if (text.substring(start, i) in KEYWORDS) "KEYWORD" else "IDENTIFIER"
        }
        else -> {
          i += OPERATORS.firstOrNull { text.startsWith(it, i) }?.length ?: 1
          if (inTemplate && c == '{') depth++
          if (inTemplate && c == '}' && depth-- == 0) { out += Token("TEMPLATE_END", start, i); return i }
          "OP"
        }
      }
      out += Token(type, start, i.coerceAtMost(text.length).also { i = it })
    }
    return i
  }

  private fun isWordChar(i: Int) = i < text.length && (text[i].isLetterOrDigit() || text[i] == '_')

  private fun lexString(from: Int, out: MutableList<Token>): Int {
    val quote = if (text.startsWith("\"\"\"", from)) "\"\"\"" else "\""
    out += Token("STRING_START", from, from + quote.length)
    var i = from + quote.length
    var partStart = i
    fun part() { if (i > partStart) out += Token("STRING", partStart, i) }
    while (i < text.length && !text.startsWith(quote, i)) {
      when {
        text[i] == '\\' && quote == "\"" -> i += 2
        text.startsWith("\${", i) -> { part(); out += Token("TEMPLATE_START", i, i + 2); i = lex(i + 2, out, true); partStart = i }
        text[i] == '$' && text.getOrNull(i + 1)?.let { it.isLetter() || it == '_' } == true -> {
          part(); out += Token("OP", i, i + 1)
          var j = i + 1
          while (isWordChar(j)) j++
          out += Token("IDENTIFIER", i + 1, j); i = j; partStart = i
        }
        else -> i++
      }
    }
    part()
    val end = (i + quote.length).coerceAtMost(text.length)
    out += Token("STRING_END", i, end)
    return end
  }

  private fun sigIndex(n: Int): Int {
    var i = pos
    var left = n
    while (i < tokens.size) {
      if (!tokens[i].trivia && left-- == 0) return i
      i++
    }
    return tokens.size
  }

  private fun tokenText(i: Int) = tokens.getOrNull(i)?.let { text.substring(it.start, it.end) } ?: ""
  private fun peek(n: Int) = tokenText(sigIndex(n))
  private fun typeAt(n: Int) = tokens.getOrNull(sigIndex(n))?.type ?: "EOF"
  private val at get() = peek(0)
  private val eof get() = sigIndex(0) >= tokens.size
  private val isName get() = typeAt(0) == "IDENTIFIER"

  private fun newline() = (pos until sigIndex(0)).any { '\n' in tokenText(it) }

  private fun adjacent(n: Int) = tokens.getOrNull(sigIndex(n + 1))?.start == tokens.getOrNull(sigIndex(n))?.end

  private fun trivia() {
    while (pos < tokens.size && tokens[pos].trivia) {
      val t = tokens[pos++]
      add(if (t.type == "WS") PsiWhiteSpace() else PsiComment(), t)
    }
  }

  private fun add(leaf: LeafPsiElement, t: Token) {
    leaf.startOffset = t.start
    leaf.endOffset = t.end
    leaf.parent = current
    current.childList += leaf
  }

  private fun advance() {
    trivia()
    val t = tokens.getOrNull(pos++) ?: return
    add(LeafPsiElement(if (t.type == "OP") text.substring(t.start, t.end) else t.type), t)
    lastEnd = t.end
  }

  private fun expect(s: String) { if (at == s) advance() }

  private fun <T : PsiElementBase> node(n: T, body: () -> Unit): T {
    trivia()
    n.startOffset = tokens.getOrNull(pos)?.start ?: text.length
    n.parent = current
    current.childList += n
    return inside(n, body)
  }

  private fun <T : PsiElementBase> inside(n: T, body: () -> Unit): T {
    val saved = current
    current = n
    body()
    current = saved
    n.endOffset = maxOf(lastEnd, n.startOffset)
    return n
  }

  private fun <T : PsiElementBase> precede(left: PsiElementBase, n: T, body: () -> Unit): T {
    replace(left, n)
    n.childList += left
    left.parent = n
    return inside(n, body)
  }

  private fun replace(old: PsiElementBase, n: PsiElementBase) {
    val parent = old.parent as PsiElementBase
    parent.childList[parent.childList.indexOf(old)] = n
    n.parent = parent
    n.startOffset = old.startOffset
  }

  private fun balanced() {
    var depth = 0
    do {
      if (at in setOf("(", "{", "[")) depth++
      if (at in setOf(")", "}", "]")) depth--
      advance()
    } while (depth > 0 && !eof)
  }

  private fun dottedName() {
    advance()
    while (at == "." && typeAt(1) == "IDENTIFIER") { advance(); advance() }
  }

  private fun statements(end: String?) {
    while (!eof && at != end) {
      val before = pos
      statement()
      if (pos == before) advance()
    }
  }

  private fun statement() {
    val keyword = declarationKeyword()
    when {
      at == ";" -> advance()
      keyword != null -> declaration(keyword)
      else -> expression()
    }
  }

  private fun declarationKeyword(): String? {
    var n = 0
    while (true) {
      when {
        peek(n) == "@" -> { n += 2; while (peek(n) == ".") n += 2; if (peek(n) == "(") n = skipPair(n, "(", ")") }
        isModifier(n) -> n++
        else -> return peek(n).takeIf { it in DECLARATIONS } ?: if (peek(n) == "init" && peek(n + 1) == "{") "init" else null
      }
    }
  }

  private fun isModifier(n: Int) = peek(n) in MODIFIERS && typeAt(n + 1).let { it == "IDENTIFIER" || it == "KEYWORD" }

  private fun skipPair(from: Int, open: String, close: String): Int {
    var n = from
    var depth = 0
    do {
      if (peek(n) == open) depth++
      if (peek(n) == close) depth--
      n++
    } while (depth > 0 && typeAt(n) != "EOF")
    return n
  }

  private fun modifiers() {
    if (at != "@" && at !in MODIFIERS) return
    node(KtModifierList()) {
      while (at == "@" || isModifier(0)) {
        if (at == "@") node(KtAnnotationEntry()) {
          advance(); typeRef()
          if (at == "(" && !newline()) valueArguments()
        } else advance()
      }
    }
  }

  private fun declaration(keyword: String): KtExpression = when (keyword) {
    "fun" -> node(KtNamedFunction()) {
      modifiers(); advance()
      typeParameters()
      receiverAndName("(")
      if (at == "(") parameters()
      optionalType()
      body()
    }
    "val", "var" -> node(KtProperty()) {
      modifiers(); advance()
      typeParameters()
      if (at == "(") balanced() else receiverAndName(null)
      optionalType()
      if (at == "=" || at == "by") { advance(); expression() }
      // An accessor becomes a plain KtExpression, while the compiler's parser builds a
      // KtPropertyAccessor.
      if (at in setOf("get", "set") && peek(1) == "(" && peek(2) == ")") node(KtExpression()) { advance(); balanced(); body() }
    }
    "class", "interface", "object" -> node(if (keyword == "object") KtObjectDeclaration() else KtClass()) {
      modifiers(); advance()
      if (isName) advance()
      typeParameters()
      if (at == "(" || at == "constructor") node(KtPrimaryConstructor()) { expect("constructor"); parameters() }
      if (at == ":") node(KtSuperTypeList()) {
        advance()
        do {
          expect(",")
          node(KtSuperTypeListEntry()) { typeRef(); if (at == "by") { advance(); expression() } }
            .let { entry -> if (at == "(") retype(entry, KtSuperTypeCallEntry()) { valueArguments() } }
        } while (at == ",")
      }
      if (at == "{") classBody()
    }
    "init" -> node(KtExpression()) { advance(); block() }
    else -> node(KtExpression()) { advance(); while (!eof && !newline()) advance() }
  }

  private fun classBody(): KtClassBody = node(KtClassBody()) {
    advance()
    if ((current.parent as? KtClass)?.modifierList?.text?.contains("enum") == true) {
      while (isName && peek(1) in setOf(",", ";", "(", "{", "}")) {
        // Enum entries are plain KtExpression nodes, while the compiler's parser builds
        // KtEnumEntry, a kind of KtClass.
        node(KtExpression()) { advance(); if (at == "(") valueArguments(); if (at == "{") classBody() }
        if (at == "," || at == ";") advance()
      }
    }
    statements("}")
    expect("}")
  }

  private fun <T : PsiElementBase> retype(old: PsiElementBase, n: T, body: () -> Unit): T {
    replace(old, n)
    old.childList.forEach { (it as PsiElementBase).parent = n }
    n.childList += old.childList
    return inside(n, body)
  }

  private fun receiverAndName(before: String?) {
    var n = 0
    var last = -1
    while (typeAt(n) == "IDENTIFIER") {
      n++
      if (peek(n) == "<") n = skipPair(n, "<", ">")
      if (peek(n) == "?") n++
      if (peek(n) == "." && typeAt(n + 1) == "IDENTIFIER") last = n++ else break
    }
    if (last >= 0 && (before == null || peek(last + 2) == before)) {
      typeStop = sigIndex(last)
      typeRef()
      typeStop = Int.MAX_VALUE
      advance()
    }
    if (isName) advance()
  }

  private fun typeParameters() {
    if (at == "<") node(KtTypeParameterList()) {
      advance()
      while (!eof && at != ">") {
        expect(",")
        node(KtTypeParameter()) { while (at in setOf("reified", "in", "out")) advance(); advance(); optionalType() }
      }
      expect(">")
    }
  }

  private fun parameters() = node(KtParameterList()) {
    items {
      node(KtParameter()) {
        modifiers()
        if (at == "val" || at == "var") advance()
        advance()
        optionalType()
        if (at == "=") { advance(); expression() }
      }
    }
  }

  private fun items(item: () -> Unit) {
    advance()
    while (!eof && at != ")") {
      if (at == ",") advance() else item()
    }
    expect(")")
  }

  private fun body() {
    if (at == "{") block() else if (at == "=") { advance(); expression() }
  }

  private fun optionalType() {
    if (at == ":") { advance(); typeRef() }
  }

  private fun typeRef(): KtTypeReference = node(KtTypeReference()) {
    while (at == "suspend" || at == "@") { if (at == "@") advance(); advance() }
    if (at == "(") functionType(null)
    else {
      val user = userType()
      if (at == "." && peek(1) == "(") functionType(user)
    }
    while (at == "?" && !newline()) advance()
  }

  private fun functionType(receiver: KtUserType?) {
    val body: () -> Unit = {
      if (receiver != null) advance()
      node(KtParameterList()) {
        advance()
        while (!eof && at != ")") {
          expect(",")
          node(KtParameter()) { if (isName && peek(1) == ":") { advance(); advance() }; typeRef() }
        }
        expect(")")
      }
      expect("->")
      typeRef()
      Unit
    }
    if (receiver == null) node(KtFunctionType(), body)
    else precede(precede(receiver, KtTypeReference()) {}, KtFunctionType(), body)
  }

  private fun userType(): KtUserType {
    var type = node(KtUserType()) { nameRef(); typeArguments() }
    while (at == "." && typeAt(1) == "IDENTIFIER" && sigIndex(0) < typeStop) {
      type = precede(type, KtUserType()) { advance(); nameRef(); typeArguments() }
    }
    return type
  }

  private fun typeArguments() {
    if (at == "<") node(KtTypeArgumentList()) {
      advance()
      while (!eof && at != ">") { expect(","); if (at == "*") advance() else { while (at == "in" || at == "out") advance(); typeRef() } }
      expect(">")
    }
  }

  private fun expression(): KtExpression {
    var left = unary()
    while (true) {
      val op = binaryOperator() ?: break
      left = precede(left, KtBinaryExpression()) {
        node(KtOperationReferenceExpression()) { repeat(op.second) { advance() } }
        if (op.first == "as" || op.first == "is") typeRef() else unary()
      }
    }
    return left
  }

  private fun binaryOperator(): Pair<String, Int>? {
    if (eof || newline() && at !in setOf("?:", "&&", "||")) return null
    return when {
      at == "!" && peek(1).let { it == "in" || it == "is" } && adjacent(0) -> peek(1) to 2
      at == "as" && peek(1) == "?" && adjacent(0) -> "as" to 2
      at in BINARY -> at to 1
      isName && typeAt(1) != "EOF" -> "infix" to 1
      else -> null
    }
  }

  private fun unary(): KtExpression =
    if (at in setOf("!", "-", "+", "++", "--")) node(KtPrefixExpression()) { advance(); unary() } else postfix(callSuffix(primary()))

  private fun postfix(start: KtExpression): KtExpression {
    var e = start
    while (true) {
      e = when {
        at == "." || at == "?." -> precede(e, if (at == ".") KtDotQualifiedExpression() else KtSafeQualifiedExpression()) {
          advance(); callSuffix(if (at == "class") node(KtNameReferenceExpression()) { advance() } else nameRef())
        }
        // X::class becomes a KtCallableReferenceExpression whose callable reference is named
        // class, while the compiler's parser builds a KtClassLiteralExpression.
        at == "::" -> precede(e, KtCallableReferenceExpression()) { advance(); nameRef() }
        newline() -> return e
        // Postfix operators and, in the next branch, indexing produce plain KtExpression nodes,
        // while the compiler's parser builds KtPostfixExpression and KtArrayAccessExpression.
        at in setOf("!!", "++", "--") -> precede(e, KtExpression()) { advance() }
        at == "[" -> precede(e, KtExpression()) { advance(); while (!eof && at != "]") { expect(","); expression() }; expect("]") }
        else -> return e
      }
    }
  }

  private fun callSuffix(callee: KtExpression): KtExpression {
    if (newline() || !(at == "(" || at == "<" && isTypeArguments() || at == "{" && callee is KtNameReferenceExpression)) return callee
    return precede(callee, KtCallExpression()) {
      typeArguments()
      if (at == "(") valueArguments()
      while (at == "{" && !newline()) node(KtLambdaArgument()) { lambda() }
    }
  }

  private fun isTypeArguments(): Boolean {
    var n = 1
    var depth = 1
    while (depth > 0) {
      val t = peek(n++)
      when {
        t == "<" -> depth++
        t == ">" -> depth--
        t in setOf(".", ",", "?", "*", "(", ")", "->", "in", "out", "suspend") || typeAt(n - 1) == "IDENTIFIER" -> {}
        else -> return false
      }
    }
    return peek(n) in setOf("(", "{", "::")
  }

  private fun valueArguments() = node(KtValueArgumentList()) {
    items {
      node(KtValueArgument()) {
        if (isName && peek(1) == "=") { advance(); advance() }
        if (at == "*") advance()
        expression()
      }
    }
  }

  private fun nameRef() = node(KtNameReferenceExpression()) { advance() }

  private fun block() = node(KtBlockExpression()) { advance(); statements("}"); expect("}") }

  private fun lambda() = node(KtLambdaExpression()) {
    node(KtFunctionLiteral()) {
      advance()
      if (hasLambdaParameters()) {
        while (at != "->") {
          // Lambda parameters sit directly under the KtFunctionLiteral, while in the compiler's
          // tree they sit inside a KtParameterList.
          if (at == ",") advance() else node(KtParameter()) { if (at == "(") balanced() else advance(); optionalType() }
        }
        advance()
      }
      node(KtBlockExpression()) { statements("}") }
      expect("}")
    }
  }

  private fun hasLambdaParameters(): Boolean {
    var n = 0
    var depth = 0
    while (true) {
      val t = peek(n++)
      when {
        t == "->" && depth == 0 -> return true
        t == "(" || t == "<" -> depth++
        t == ")" || t == ">" -> depth--
        t in setOf(",", ":", ".", "?") || typeAt(n - 1) == "IDENTIFIER" -> {}
        else -> return false
      }
    }
  }

  private fun parenthesized() {
    expect("(")
    expression()
    expect(")")
  }

  private fun branch() {
    if (at == "{") block() else statement()
  }

  private fun primary(): KtExpression = when {
    typeAt(0) == "STRING_START" -> node(KtStringTemplateExpression()) {
      advance()
      while (!eof && typeAt(0) != "STRING_END") {
        when {
          // Template names and ${} expressions sit directly under the template, with no
          // KtStringTemplateEntry wrappers as in the compiler's tree.
          at == "$" -> { advance(); nameRef() }
          typeAt(0) == "TEMPLATE_START" -> { advance(); expression(); while (!eof && typeAt(0) != "TEMPLATE_END") advance(); advance() }
          else -> advance()
        }
      }
      advance()
    }
    typeAt(0) == "NUMBER" || at in setOf("true", "false", "null") -> node(KtConstantExpression()) { advance() }
    at == "(" -> node(KtParenthesizedExpression()) { parenthesized() }
    at == "{" -> lambda()
    // super also becomes a KtThisExpression, while the compiler's parser builds a
    // KtSuperExpression.
    at == "this" || at == "super" -> node(KtThisExpression()) { advance() }
    at == "if" -> node(KtIfExpression()) {
      advance(); parenthesized(); branch()
      if (at == "else") { advance(); branch() }
    }
    // when, and in the branches below try and for/while, give plain KtExpression nodes, while the
    // compiler's parser builds KtWhenExpression, KtTryExpression with KtCatchClause,
    // KtForExpression and KtWhileExpression.
    at == "when" -> node(KtExpression()) {
      advance()
      if (at == "(") parenthesized()
      expect("{")
      while (!eof && at != "}") {
        val before = pos
        while (!eof && at != "->") { if (at == "," || at == "else" || at == "in" || at == "!") advance() else if (at == "is") { advance(); typeRef() } else expression() }
        expect("->"); branch()
        if (pos == before) advance()
      }
      expect("}")
    }
    at == "try" -> node(KtExpression()) {
      advance(); block()
      while (at == "catch") { advance(); node(KtParameterList()) { advance(); node(KtParameter()) { advance(); expect(":"); typeRef() }; expect(")") }; block() }
      if (at == "finally") { advance(); block() }
    }
    at == "return" -> node(KtReturnExpression()) {
      advance()
      if (!eof && !newline() && at !in setOf("}", ")", ";", ",")) expression()
    }
    at == "throw" -> node(KtThrowExpression()) { advance(); expression() }
    at == "for" || at == "while" -> node(KtExpression()) { advance(); balanced(); branch() }
    at == "object" -> declaration("object")
    at == "::" -> node(KtCallableReferenceExpression()) { advance(); nameRef() }
    isName -> nameRef()
    else -> node(KtExpression()) { advance() }
  }
}
