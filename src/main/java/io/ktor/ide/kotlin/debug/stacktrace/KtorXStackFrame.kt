/*
 * Describes a debugger frame inside a Ktor plugin handler, labelled with the plugin and handler
 * names, and reads a plugin's name from debuggee objects through JDI.
 */
package io.ktor.ide.kotlin.debug.stacktrace

import com.intellij.debugger.engine.evaluation.EvaluationContext
import com.intellij.xdebugger.frame.XStackFrame
import com.sun.jdi.ObjectReference
import com.sun.jdi.StringReference
import org.jetbrains.kotlin.idea.debugger.core.stackFrame.KotlinStackFrame
import org.jetbrains.kotlin.psi.KtFile

val KNOWN_HANDLER_FQNAMES: Set<String> =
  setOf("io.ktor.server.application.PluginBuilder", "io.ktor.server.application.RouteScopedPluginBuilder")

class KtorXStackFrame(
  val file: KtFile,
  val kotlinStackFrame: KotlinStackFrame,
  val pluginName: String,
  val handlerName: String,
) : XStackFrame() {
  // For example, plugin Auth and handler onCall show as "Auth: onCall (" followed by the Kotlin
  // frame's own presentation and ")".
  override val presentation: String get() = "$pluginName: $handlerName (${kotlinStackFrame.presentation})"
}

object PluginNameExtractor {
  fun extractPluginName(thisObject: ObjectReference, context: EvaluationContext): String? {
    fun field(name: String) = thisObject.referenceType().fieldByName(name)?.let(thisObject::getValue)
    // Reads the string field name first. Failing that, it follows this$0, the field that links an
    // inner class or lambda to its enclosing instance, and repeats there; it returns null when
    // neither field exists.
    return (field("name") as? StringReference)?.value() ?: (field("this$0") as? ObjectReference)?.let { extractPluginName(it, context) }
  }
}
