// Stand-in for the host IDE.
package com.intellij.openapi.project

import com.intellij.ide.plugins.PluginXml
import com.intellij.openapi.components.*
import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

class Project(val basePath: String) {
  val name: String get() = File(basePath).name
  /**
   * The project always has exactly one module named after the base directory, while an IDE project
   * can hold many.
   */
  val modules: List<Module> by lazy { listOf(Module(this, name)) }
  private val services = HashMap<Class<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  fun <T> getService(type: Class<T>): T = synchronized(services) {
    services.getOrPut(type) {
      val implementation = PluginXml.serviceImplementation(type) ?: type
      val instance = implementation.constructors.firstOrNull { it.parameterCount == 1 }?.newInstance(this) ?: implementation.getDeclaredConstructor().newInstance()
      instance.also { if (it is PersistentStateComponent<*>) ComponentStore.load(this, it) }
    } as T
  }

  fun save() = synchronized(services) { services.values.filterIsInstance<PersistentStateComponent<*>>().forEach { ComponentStore.save(this, it) } }
}

object ProjectUtil {
  fun getModules(project: Project): List<Module> = project.modules
}

class DumbService {
  /**
   * The action runs at once, with no read lock and no wait for indexing, unlike the platform's
   * smart-mode call.
   */
  fun runReadActionInSmartMode(action: () -> Unit) = action()

  companion object {
    fun getInstance(project: Project) = DumbService()
  }
}
