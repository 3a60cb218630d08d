// Stand-in for the host IDE, not the host itself.
package com.intellij.ide.plugins

import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/** The plugin's META-INF/plugin.xml as the host reads it: the classes it registers, each created once. */
object PluginXml {
  private val document by lazy {
    DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(PluginXml::class.java.getResourceAsStream("/META-INF/plugin.xml"))
  }
  private val instances = HashMap<String, Any>()

  private fun elements(tag: String): List<Element> = document.getElementsByTagName(tag).let { list -> (0 until list.length).map { list.item(it) as Element } }

  /** The objects registered under [tag], by their implementation attribute or className element. */
  @Suppress("UNCHECKED_CAST")
  fun <T> extensions(tag: String): List<T> = elements(tag).map { e ->
    val name = listOf("implementation", "implementationClass", "class").map(e::getAttribute).firstOrNull { it.isNotEmpty() }
      ?: e.getElementsByTagName("className").item(0).textContent.trim()
    synchronized(instances) { instances.getOrPut(name) { Class.forName(name).getDeclaredConstructor().newInstance() } } as T
  }

  /** The class that serves a project service. */
  fun serviceImplementation(type: Class<*>): Class<*>? =
    elements("projectService").firstOrNull { it.getAttribute("serviceInterface") == type.name }?.let { Class.forName(it.getAttribute("serviceImplementation")) }
}
