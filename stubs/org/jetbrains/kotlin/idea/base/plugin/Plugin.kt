// Stand-in for the host IDE.
package org.jetbrains.kotlin.idea.base.plugin

fun isK2Plugin(): Boolean = System.getProperty("idea.kotlin.plugin.use.k2") == "true"
