// Stand-in for the host IDE, not the host itself.
package com.intellij.xdebugger.frame

/** A frame as the debugger's frame list shows it. */
abstract class XStackFrame {
  abstract val presentation: String
  override fun toString() = presentation
}
