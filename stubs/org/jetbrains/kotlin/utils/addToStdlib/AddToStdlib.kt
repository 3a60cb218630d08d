// Stand-in for the host IDE.
package org.jetbrains.kotlin.utils.addToStdlib

inline fun <reified T> Sequence<*>.firstIsInstanceOrNull(): T? = firstOrNull { it is T } as T?
