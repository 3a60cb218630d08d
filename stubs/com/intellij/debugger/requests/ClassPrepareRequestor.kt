// Stand-in for the host IDE, not the host itself.
package com.intellij.debugger.requests

interface ClassPrepareRequestor
