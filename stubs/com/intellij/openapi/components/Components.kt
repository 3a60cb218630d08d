// Stand-in for the host IDE, not the host itself.
package com.intellij.openapi.components

interface PersistentStateComponent<T> {
  fun getState(): T?
  fun loadState(state: T)
}

@Retention(AnnotationRetention.RUNTIME)
annotation class Storage(val value: String)

@Retention(AnnotationRetention.RUNTIME)
annotation class State(val name: String, val storages: Array<Storage>)
