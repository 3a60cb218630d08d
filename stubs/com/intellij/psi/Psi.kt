// Stand-in for the host IDE.
package com.intellij.psi

import com.intellij.lang.Language
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import org.jetbrains.kotlin.psi.KtFile

interface PsiElement {
  val parent: PsiElement?
  val children: Array<PsiElement>
  val textRange: TextRange
  val containingFile: PsiFile
  val text get() = containingFile.fileText.substring(textRange.startOffset, textRange.endOffset)
  val textOffset get() = textRange.startOffset
  val project: Project get() = containingFile.project
  val language: Language get() = containingFile.language
  val reference: PsiReference? get() = null
  /**
   * This is always true here, while the IDE's elements become invalid once reparsed or deleted.
   */
  val isValid get() = true

  /**
   * The offset is absolute here and the deepest element containing it is returned, while the IDE
   * treats the offset as relative to this element's start and returns a leaf.
   */
  fun findElementAt(offset: Int): PsiElement? =
    if (textRange.contains(offset)) children.firstNotNullOfOrNull { it.findElementAt(offset) } ?: this else null
}

interface PsiReference {
  val element: PsiElement
  fun resolve(): PsiElement?
}

interface PsiNamedElement : PsiElement {
  val name: String?
}

interface PsiFile : PsiNamedElement {
  val virtualFile: VirtualFile
  val document: Document
  val fileText: String
  val containingDirectory get() = virtualFile.file?.parentFile?.let { PsiDirectory(project, it) }

  fun reparse()
}

abstract class PsiElementBase : PsiElement {
  override var parent: PsiElement? = null
  val childList = mutableListOf<PsiElement>()
  var startOffset = 0
  var endOffset = 0
  override val children get() = childList.toTypedArray()
  override val textRange get() = TextRange(startOffset, endOffset)
  override val containingFile get() = generateSequence<PsiElement>(this) { it.parent }.last() as PsiFile
  override fun toString() = "${javaClass.simpleName}(${text})"
}

open class LeafPsiElement(val tokenType: String) : PsiElementBase() {
  override fun findElementAt(offset: Int) = takeIf { textRange.contains(offset) }
}

class PsiWhiteSpace : LeafPsiElement("WHITE_SPACE")

class PsiComment : LeafPsiElement("COMMENT")

class PsiDirectory(val project: Project, val file: File) {
  fun findFile(name: String) = PsiManager.getInstance(project).findFile(VirtualFile(File(file, name)))
  override fun equals(other: Any?) = other is PsiDirectory && other.file == file
  override fun hashCode() = file.hashCode()
}

class PsiPackage(val qualifiedName: String)

class PsiType(val canonicalText: String, private val supertypes: () -> List<PsiType> = { emptyList() }) {
  val superTypes get() = supertypes()
  override fun equals(other: Any?) = other is PsiType && other.canonicalText == canonicalText
  override fun hashCode() = canonicalText.hashCode()
  override fun toString() = canonicalText
}

object PsiTypes {
  /**
   * This gives "kotlin.Boolean", while the platform returns the primitive type with canonical text
   * "boolean".
   */
  fun booleanType() = PsiType("kotlin.Boolean")
}

interface PsiParameter : PsiNamedElement {
  val type: PsiType?
}

interface PsiMethod : PsiNamedElement {
  override val name: String
  val parameters: Array<out PsiParameter>
}

class PsiManager(val project: Project) {
  private val files = HashMap<String, PsiFile>()
  var modificationCount = 0L

  fun findFile(file: VirtualFile): PsiFile? {
    // Only existing .kt files on disk get a PsiFile here, cached by path, while the IDE returns a
    // PsiFile for any file type.
    if (file.file?.isFile != true || file.extension != "kt") return null
    return files.getOrPut(file.path) { KtFile(project, file, Document(file.contentsToString(), file)) }
  }

  companion object {
    fun getInstance(project: Project) = project.getService(PsiManager::class.java)
  }
}

class PsiDocumentManager(val project: Project) {
  private val files = HashMap<Document, PsiFile>()

  fun getDocument(file: PsiFile) = file.document.also { files[it] = file }

  /**
   * Committing also writes the text back to disk here; the IDE's commit only syncs the PSI, and
   * saving is separate.
   */
  fun commitDocument(document: Document) {
    val file = files[document] ?: document.file?.let { PsiManager.getInstance(project).findFile(it) } ?: return
    file.reparse()
    PsiManager.getInstance(project).modificationCount++
    document.file?.file?.writeText(document.text)
  }

  fun doPostponedOperationsAndUnblockDocument(document: Document) {}

  companion object {
    fun getInstance(project: Project) = project.getService(PsiDocumentManager::class.java)
  }
}

class JavaDirectoryService {
  /**
   * Packages are derived only from four fixed source folders under the base path, not from the
   * module's configured source roots.
   */
  fun getPackage(directory: PsiDirectory?): PsiPackage? {
    directory ?: return null
    val base = File(directory.project.basePath)
    val root = listOf("src/main/kotlin", "src/test/kotlin", "src/main/java", "src/test/java").map { File(base, it) }
      .firstOrNull { directory.file.startsWith(it) } ?: return null
    return PsiPackage(directory.file.relativeTo(root).path.replace(File.separatorChar, '.'))
  }

  companion object {
    fun getInstance() = JavaDirectoryService()
  }
}

fun interface JVMElementFactory {
  fun createMethodFromText(text: String, context: PsiElement?): PsiMethod?
}

object JVMElementFactories {
  val factories = HashMap<String, JVMElementFactory>()
  fun getFactory(language: Language, project: Project) = factories[language.id]
}
