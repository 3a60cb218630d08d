// Stand-in for the host IDE, not the host itself.
package com.intellij.openapi

interface Disposable {
  fun dispose()
}
