// Stand-in for the host IDE.
package com.intellij.microservices.url.inlay

import com.intellij.microservices.url.references.UrlPathContext
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile
import java.awt.event.MouseEvent
import javax.swing.Icon

class UrlPathInlayHint(val offset: Int, val context: UrlPathContext)

interface UrlPathInlayAction {
  fun getIcon(): Icon
  fun getName(): String
  fun isAvailable(file: PsiFile, urlPathInlayHint: UrlPathInlayHint): Boolean
  fun actionPerformed(file: PsiFile, editor: Editor, urlPathContext: UrlPathContext, mouseEvent: MouseEvent)
}
