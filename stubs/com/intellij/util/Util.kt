// Stand-in for the host IDE's utilities (com.intellij.util): not the host itself.
package com.intellij.util

class IncorrectOperationException(message: String? = null) : RuntimeException(message)
