// Stand-in for the Kotlin plugin's stdlib additions (org.jetbrains.kotlin.utils.addToStdlib): not the host itself.
package org.jetbrains.kotlin.utils.addToStdlib

inline fun <reified T> Sequence<*>.firstIsInstanceOrNull(): T? = firstOrNull { it is T } as T?
