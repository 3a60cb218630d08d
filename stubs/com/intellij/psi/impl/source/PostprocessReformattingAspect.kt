// Stand-in for the host IDE.
package com.intellij.psi.impl.source

import com.intellij.openapi.project.Project

class PostprocessReformattingAspect(val project: Project) {
  /**
   * Just runs the action, while the IDE also holds back reformatting until the action ends.
   */
  fun postponeFormattingInside(action: () -> Unit) = action()

  companion object {
    fun getInstance(project: Project): PostprocessReformattingAspect = PostprocessReformattingAspect(project)
  }
}
