// Stand-in for the host IDE.
package com.intellij.openapi.components

import com.intellij.openapi.project.Project
import java.io.File

interface PersistentStateComponent<T> {
  fun getState(): T?
  fun loadState(state: T)
}

@Retention(AnnotationRetention.RUNTIME)
annotation class Storage(val value: String)

@Retention(AnnotationRetention.RUNTIME)
annotation class State(val name: String, val storages: Array<Storage>)

/**
 * Reads and writes only flat option name/value pairs found by regex, and sets only String, Boolean
 * or enum properties, whereas IntelliJ serializes component state through XmlSerializer.
 */
object ComponentStore {
  private fun setters(bean: Any) = bean.javaClass.methods.filter { it.name.startsWith("set") && it.parameterCount == 1 }.associateBy { it.name.substring(3).lowercase() }
  private fun values(bean: Any) = bean.javaClass.methods.filter { it.parameterCount == 0 && it.name.lowercase().removePrefix("get").removePrefix("is") in setters(bean) }
    .associate { it.name.replace(Regex("^(get|is).")) { m -> m.value.last().lowercase() } to it.invoke(bean) }.toSortedMap()
  private fun state(project: Project, component: Any) = component.javaClass.getAnnotation(State::class.java).let { it.name to File(project.basePath, ".idea/" + it.storages[0].value) }

  @Suppress("UNCHECKED_CAST")
  fun load(project: Project, component: PersistentStateComponent<*>) {
    val file = state(project, component).second.takeIf { it.isFile } ?: return
    val bean = component.getState()!!.javaClass.getDeclaredConstructor().newInstance()
    for ((name, value) in Regex("<option name=\"(\\w+)\" value=\"([^\"]*)\"").findAll(file.readText()).map { it.destructured }) {
      val setter = setters(bean)[name.lowercase()] ?: continue
      val type = setter.parameterTypes[0]
      setter.invoke(bean, if (type.isEnum) type.enumConstants.first { "$it" == value } else if (type == Boolean::class.java) value.toBoolean() else value)
    }
    (component as PersistentStateComponent<Any>).loadState(bean)
  }

  fun save(project: Project, component: PersistentStateComponent<*>) {
    val (name, file) = state(project, component)
    val state = component.getState() ?: return
    if (file.isFile || values(state) != values(state.javaClass.getDeclaredConstructor().newInstance())) file.apply { parentFile.mkdirs() }.writeText(
      values(state).entries.joinToString("", "<project version=\"4\">\n  <component name=\"$name\">\n", "  </component>\n</project>\n") { "    <option name=\"${it.key}\" value=\"${it.value}\" />\n" }
    )
  }
}
