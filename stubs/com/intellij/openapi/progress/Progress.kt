// Stand-in for the host IDE.
package com.intellij.openapi.progress

import com.intellij.openapi.util.Computable

/**
 * This holds only a running flag, while the IDE's indicator also carries text, fraction and
 * cancellation.
 */
open class ProgressIndicator {
  var isRunning = false
}

class EmptyProgressIndicator : ProgressIndicator()

class ProgressManager {
  private val current = ThreadLocal<ProgressIndicator?>()
  val progressIndicator: ProgressIndicator? get() = current.get()

  fun <T> runProcess(process: Computable<T>, indicator: ProgressIndicator): T {
    val previous = current.get()
    current.set(indicator)
    indicator.isRunning = true
    try {
      return process.compute()
    } finally {
      indicator.isRunning = false
      current.set(previous)
    }
  }

  companion object {
    private val instance = ProgressManager()
    fun getInstance(): ProgressManager = instance
  }
}
