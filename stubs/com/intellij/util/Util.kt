// Stand-in for the host IDE.
package com.intellij.util

class IncorrectOperationException(message: String? = null) : RuntimeException(message)
