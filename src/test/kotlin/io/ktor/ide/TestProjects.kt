/*
 * Builds throwaway projects in temporary folders and places editor carets by text markers. It also
 * points the plugin at a local generator service.
 */
package io.ktor.ide

import com.intellij.idea.psiFile
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import generator.startGenerator
import io.ktor.ide.initializr.KtorGeneratorWebAPI
import java.io.File
import java.nio.file.Files
import org.jetbrains.kotlin.psi.KtFile

const val KTOR_BUILD = """dependencies { implementation("io.ktor:ktor-server-core-jvm:2.3.7") }"""

/**
 * Given files are written after the sample copy or build file, so they replace files of the same
 * name. sample is true by default only when no files are given.
 */
fun testProject(vararg files: Pair<String, String>, build: String = KTOR_BUILD, sample: Boolean = files.isEmpty()): Project {
  val dir = Files.createTempDirectory("ktor").toFile()
  if (sample) File("sample").copyRecursively(dir)
  else File(dir, "build.gradle.kts").writeText(build)
  files.forEach { (path, text) -> File(dir, path).apply { parentFile.mkdirs() }.writeText(text.trimIndent()) }
  return Project(dir.path)
}

fun Project.ktFile(path: String): KtFile = psiFile(path) as KtFile

fun Project.editorAt(path: String, marker: String, after: String = ""): Pair<KtFile, Editor> {
  val file = ktFile(path)
  // The caret goes to the first marker at or after the first occurrence of after; an empty after
  // searches from 0.
  return file to Editor(file.document, this).apply { caretModel.moveToOffset(file.fileText.indexOf(marker, file.fileText.indexOf(after))) }
}

private val generatorServer by lazy { startGenerator() }

fun generator(running: Boolean = true) {
  // running = false starts a server and stops it at once, so the URL answers nothing. The shared
  // server starts once, lazily.
  val server = if (running) generatorServer else startGenerator().apply { stop(0) }
  System.setProperty(KtorGeneratorWebAPI.URL_PROPERTY, "http://${server.address.hostString}:${server.address.port}")
}
