// Stand-in for the host IDE.
package com.intellij.ide.util

import com.intellij.openapi.project.Project

class PropertiesComponent(val project: Project) {
  /**
   * Kept only in memory and lost when the program ends, whereas IntelliJ persists these values
   * with the project.
   */
  private val values = HashMap<String, Boolean>()
  fun getBoolean(name: String): Boolean = values[name] == true
  fun setValue(name: String, value: Boolean) { values[name] = value }

  companion object {
    fun getInstance(project: Project): PropertiesComponent = project.getService(PropertiesComponent::class.java)
  }
}
