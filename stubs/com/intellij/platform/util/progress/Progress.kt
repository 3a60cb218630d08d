// Stand-in for the host IDE.
package com.intellij.platform.util.progress

import kotlinx.coroutines.*

suspend fun <T> indeterminateStep(text: String?, action: suspend CoroutineScope.() -> T): T = coroutineScope { action() }

/**
 * Both steps ignore their text and duration and report no progress.
 */
suspend fun <T> durationStep(duration: Double, text: String?, action: suspend CoroutineScope.() -> T): T = coroutineScope { action() }
