// Stand-in for the host IDE, not the host itself.
package com.intellij.xdebugger.frame

abstract class XStackFrame {
  abstract val presentation: String
  override fun toString() = presentation
}
