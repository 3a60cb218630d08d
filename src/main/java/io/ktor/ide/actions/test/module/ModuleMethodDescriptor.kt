package io.ktor.ide.actions.test.module

import org.jetbrains.uast.UMethod

/** An application module function: its name and the package it is declared in. */
data class ModuleMethodDescriptor(val name: String, val packageName: String) {
  companion object {
    fun fromUMethod(uMethod: UMethod): ModuleMethodDescriptor = TODO("route tests: issue 6")
  }
}
