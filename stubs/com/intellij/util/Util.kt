// Stand-in for the host IDE, not the host itself.
package com.intellij.util

class IncorrectOperationException(message: String? = null) : RuntimeException(message)
