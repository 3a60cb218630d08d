// Stand-in for the host IDE.
package com.intellij.util.xmlb

object XmlSerializerUtil {
  fun <T : Any> copyBean(from: T, to: T) {
    // Copies only getter and setter pairs, while the IDE's copyBean also copies public fields.
    for (setter in from.javaClass.methods.filter { it.name.startsWith("set") && it.parameterCount == 1 }) {
      val property = setter.name.removePrefix("set")
      val getter = from.javaClass.methods.firstOrNull { it.parameterCount == 0 && (it.name == "get$property" || it.name == "is$property") } ?: continue
      setter.invoke(to, getter.invoke(from))
    }
  }
}
