package io.ktor.ide.kotlin.debug.stacktrace

import com.intellij.debugger.engine.evaluation.EvaluationContext
import com.intellij.xdebugger.frame.XStackFrame
import com.sun.jdi.ObjectReference
import org.jetbrains.kotlin.idea.debugger.core.stackFrame.KotlinStackFrame
import org.jetbrains.kotlin.psi.KtFile

/** The handler classes whose calls are Ktor plugin handlers. */
val KNOWN_HANDLER_FQNAMES: Set<String> = emptySet()

/** A frame inside a Ktor plugin's handler, shown under the plugin's name and handler. */
class KtorXStackFrame(
  val file: KtFile,
  val kotlinStackFrame: KotlinStackFrame,
  val pluginName: String,
  val handlerName: String,
) : XStackFrame() {
  override val presentation: String get() = TODO("debugger: issue 10")
}

object PluginNameExtractor {
  /** The plugin's name, read from the handler's `this` object. */
  fun extractPluginName(thisObject: ObjectReference, context: EvaluationContext): String? = TODO("debugger: issue 10")
}
