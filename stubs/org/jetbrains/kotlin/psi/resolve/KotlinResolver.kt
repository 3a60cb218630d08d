// Stand-in for the host IDE, not the host itself.
package org.jetbrains.kotlin.psi.resolve

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiType
import org.jetbrains.kotlin.psi.KtElement

object KotlinResolver {
  fun invalidate(project: Project) {}
  fun resolve(element: KtElement): PsiElement? = TODO("Kotlin resolution: issue 3")
  fun receiverType(element: KtElement): PsiType? = TODO("Kotlin resolution: issue 3")
}
