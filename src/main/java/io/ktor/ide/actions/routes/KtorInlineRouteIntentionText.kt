/*
 * Read from the message bundle once, when this file's properties are initialised, not on each use.
 */
package io.ktor.ide.actions.routes

import io.ktor.ide.KtorStarterBundle

val INLINE_ROUTE: String = KtorStarterBundle.message("ktor.inline.route")
