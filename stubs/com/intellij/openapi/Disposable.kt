// Stand-in for the host IDE.
package com.intellij.openapi

interface Disposable {
  fun dispose()
}
