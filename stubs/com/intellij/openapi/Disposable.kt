// Stand-in for the host IDE's Disposable (com.intellij.openapi): not the host itself.
package com.intellij.openapi

interface Disposable {
  fun dispose()
}
