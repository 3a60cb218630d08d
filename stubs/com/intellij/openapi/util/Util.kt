// Stand-in for the host IDE.
package com.intellij.openapi.util

fun interface Computable<T> {
  fun compute(): T
}

interface ModificationTracker {
  val modificationCount: Long
}

class RecursionGuard<Key>(private val id: String) {
  private val stack = ThreadLocal.withInitial { mutableSetOf<Any?>() }

  /**
   * memoize is ignored here, unlike the platform guard.
   */
  fun <T> doPreventingRecursion(key: Key, memoize: Boolean, computation: () -> T): T? {
    val active = stack.get()
    if (!active.add(key)) return null
    return try {
      computation()
    } finally {
      active.remove(key)
    }
  }
}

object RecursionManager {
  fun <Key> createGuard(id: String): RecursionGuard<Key> = RecursionGuard(id)
}

data class TextRange(val startOffset: Int, val endOffset: Int) {
  fun contains(offset: Int) = offset in startOffset until endOffset
}
