// Stand-in for the host IDE.
package com.intellij.ide.plugins

import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

object PluginXml {
  private val document by lazy {
    DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(PluginXml::class.java.getResourceAsStream("/META-INF/plugin.xml"))
  }
  private val instances = HashMap<String, Any>()

  private fun elements(tag: String): List<Element> = document.getElementsByTagName(tag).let { list -> (0 until list.length).map { list.item(it) as Element } }

  @Suppress("UNCHECKED_CAST")
  fun <T> extensions(tag: String): List<T> = elements(tag).map { e ->
    val name = listOf("implementation", "implementationClass", "class").map(e::getAttribute).firstOrNull { it.isNotEmpty() }
      ?: e.getElementsByTagName("className").item(0).textContent.trim()
    synchronized(instances) { instances.getOrPut(name) { Class.forName(name).getDeclaredConstructor().newInstance() } } as T
  }

  fun serviceImplementation(type: Class<*>): Class<*>? =
    elements("projectService").firstOrNull { it.getAttribute("serviceInterface") == type.name }?.let { Class.forName(it.getAttribute("serviceImplementation")) }
}
