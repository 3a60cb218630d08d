// Stand-in for the host IDE's debugger requests (com.intellij.debugger.requests): not the host itself.
package com.intellij.debugger.requests

interface ClassPrepareRequestor
