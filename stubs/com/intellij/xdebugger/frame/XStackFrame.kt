// Stand-in for the host IDE.
package com.intellij.xdebugger.frame

abstract class XStackFrame {
  abstract val presentation: String
  override fun toString() = presentation
}
