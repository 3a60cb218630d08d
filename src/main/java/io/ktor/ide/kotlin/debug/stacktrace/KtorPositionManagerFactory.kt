/*
 * Supplies the debugger with a Ktor position manager that wraps the Kotlin one, casting the
 * process to DebugProcessImpl before passing it on.
 */
package io.ktor.ide.kotlin.debug.stacktrace

import com.intellij.debugger.PositionManagerFactory
import com.intellij.debugger.engine.DebugProcess
import com.intellij.debugger.engine.DebugProcessImpl
import org.jetbrains.kotlin.idea.debugger.KotlinPositionManager

class KtorPositionManagerFactory : PositionManagerFactory() {
  override fun createPositionManager(process: DebugProcess) = KtorPositionManager(KotlinPositionManager(process as DebugProcessImpl))
}
