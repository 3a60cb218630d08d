/*
 * Checks the intention that inlines a Route extension call into its caller. The caret is placed by
 * text markers in the sample project's Application.kt.
 */
package io.ktor.ide

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.ide.plugins.PluginXml
import io.ktor.ide.actions.routes.KtorInlineRouteIntention
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class InlineRouteTest {
  private val app = "src/main/kotlin/com/example/Application.kt"
  private val intention = PluginXml.extensions<IntentionAction>("intentionAction").first { it is KtorInlineRouteIntention }

  @Test
  fun `inlining userRoutes() puts its routes at the call`() {
    val project = testProject()
    val (file, editor) = project.editorAt(app, "userRoutes()")
    intention.invoke(project, editor, file)
    // Only the text between the first "webSocket" and the first Route extension declaration is
    // compared, which is where the inlined routes land.
    assertEquals("(\"/chat\") { }\n        }\n        get(\"/profile\") { }\n    }\n}", File(project.basePath, app).readText().substringBefore("\n\nfun Route").substringAfter("webSocket"))
  }

  @Test
  fun `offered on a Route extension call, also with the caret just after it, not on routing methods, other calls or without Ktor`() {
    val project = testProject()
    // Each pair gives a marker and the text it must follow. "()" after userRoutes puts the caret
    // right after the name, and "\n" puts it at the end of that line. The last case empties the
    // sample's build file, so no Ktor library is present.
    val carets = listOf("userRoutes" to "", "()" to "userRoutes", "\n" to "userRoutes()", "get(\"/users\")" to "", "routing" to "")
    assertEquals(
      listOf(true, true, true, false, false, false),
      carets.map { (marker, after) -> project.editorAt(app, marker, after).let { (f, e) -> intention.isAvailable(project, e, f) } } +
        testProject("build.gradle.kts" to "", sample = true).editorAt(app, "userRoutes").let { (f, e) -> intention.isAvailable(f.project, e, f) },
    )
  }
}
