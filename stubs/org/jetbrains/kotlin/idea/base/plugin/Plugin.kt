// Stand-in for the host IDE, not the host itself.
package org.jetbrains.kotlin.idea.base.plugin

fun isK2Plugin(): Boolean = System.getProperty("idea.kotlin.plugin.use.k2") == "true"
