// Stand-in for the host IDE.
package com.intellij.debugger.jdi

import com.intellij.debugger.engine.DebugProcessImpl
import com.intellij.debugger.ui.impl.watch.StackFrameDescriptorImpl
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil
import com.sun.jdi.*
import java.lang.reflect.Proxy
import org.jetbrains.kotlin.idea.base.psi.getLineStartOffset
import org.jetbrains.kotlin.idea.debugger.coroutine.util.findPosition
import org.jetbrains.kotlin.psi.*
import org.jetbrains.kotlin.psi.resolve.KotlinResolver

/**
 * Location and this object are fixed when the object is built, whereas IntelliJ's
 * StackFrameProxyImpl reads them from a live JDI frame and its thisObject() can throw
 * EvaluateException.
 */
class StackFrameProxyImpl(val location: Location?, private val thisObject: ObjectReference?) {
  fun thisObject() = thisObject
}

/**
 * Every interface method that is not overridden throws UnsupportedOperationException with the
 * method's name, so these JDI objects answer only the members they override, unlike mirrors from a
 * running VM.
 */
inline fun <reified T> unsupported(): T =
  Proxy.newProxyInstance(StackFrameProxyImpl::class.java.classLoader, arrayOf(T::class.java)) { _, m, _ -> throw UnsupportedOperationException(m.name) } as T

class StandInLocation(val path: String, val line: Int) : Location by unsupported() {
  override fun sourcePath() = path
  override fun lineNumber() = line
  override fun toString() = if (line > 0) "$path:$line" else path
}

class StandInString(val text: String) : StringReference by unsupported() {
  override fun value() = text
}

class StandInObject(val fields: Map<String, Value?>) : ObjectReference by unsupported() {
  override fun referenceType(): ReferenceType = object : ReferenceType by unsupported() {
    override fun fieldByName(name: String): Field? = if (name in fields) object : Field by unsupported() { override fun name() = name } else null
  }
  override fun getValue(field: Field) = fields[field.name()]
}

fun DebugProcessImpl.frameAt(position: String): StackFrameDescriptorImpl {
  val location = StandInLocation(position.substringBefore(':'), position.substringAfter(':', "-1").toInt())
  val source = StandInLocation(location.path, maxOf(location.line, 1)).findPosition(this)
  val element = source?.run { file.getLineStartOffset(line)?.let(file::findElementAt) }
  return StackFrameDescriptorImpl(StackFrameProxyImpl(location, thisOf(element)), this, source)
}

private fun thisOf(element: PsiElement?): ObjectReference? {
  val lambda = PsiTreeUtil.getParentOfType(element, KtLambdaExpression::class.java) ?: return null
  val call = PsiTreeUtil.getParentOfType(lambda, KtCallExpression::class.java)
  val parameters = (call?.let(KotlinResolver::resolve) as? KtFunction)?.valueParameters.orEmpty()
  val fields = hashMapOf<String, Value?>("this$0" to thisOf(lambda))
  call?.valueArguments?.forEachIndexed { i, a ->
    val name = a.getArgumentName() ?: parameters.getOrNull(i)?.name
    val text = (a.getArgumentExpression() as? KtStringTemplateExpression)?.plainContent
    if (name != null && text != null) fields[name] = StandInString(text)
  }
  return StandInObject(fields)
}
