// Stand-in for the host IDE, not the host itself.
package org.jetbrains.kotlin.idea.base.plugin

/** The stand-in host runs the Kotlin plugin in K1 mode unless the system property says K2. */
fun isK2Plugin(): Boolean = System.getProperty("idea.kotlin.plugin.use.k2") == "true"
