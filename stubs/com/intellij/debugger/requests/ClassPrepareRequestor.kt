// Stand-in for the host IDE.
package com.intellij.debugger.requests

/**
 * Declares no members, whereas IntelliJ's ClassPrepareRequestor requires processClassPrepare.
 */
interface ClassPrepareRequestor
