// Stand-in for the host IDE, not the host itself.
package com.intellij.openapi.project

import com.intellij.ide.plugins.PluginXml
import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

/** A project folder opened by the stand-in host: one module, services created on first use. */
class Project(val basePath: String) {
  val name: String get() = File(basePath).name
  val baseDir: VirtualFile get() = VirtualFile(File(basePath))
  val modules: List<Module> by lazy { listOf(Module(this, name)) }
  private val services = HashMap<Class<*>, Any>()

  /** The plugin's services come from plugin.xml, the host's from the stand-in; each takes the project if it asks for it. */
  @Suppress("UNCHECKED_CAST")
  fun <T> getService(type: Class<T>): T = synchronized(services) {
    services.getOrPut(type) {
      val implementation = PluginXml.serviceImplementation(type) ?: type
      implementation.constructors.firstOrNull { it.parameterCount == 1 }?.newInstance(this) ?: implementation.getDeclaredConstructor().newInstance()
    } as T
  }
}

object ProjectUtil {
  fun getModules(project: Project): List<Module> = project.modules
}

class DumbService(val project: Project) {
  fun runReadActionInSmartMode(action: () -> Unit) = action()

  companion object {
    fun getInstance(project: Project): DumbService = DumbService(project)
  }
}
