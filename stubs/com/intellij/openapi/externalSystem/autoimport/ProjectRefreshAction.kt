// Stand-in for the host IDE.
package com.intellij.openapi.externalSystem.autoimport

import com.intellij.openapi.project.Project

class ProjectRefreshAction {
  companion object {
    /**
     * This only rereads each module's build file, while the IDE action schedules a reload through
     * the external build system.
     */
    fun refreshProject(project: Project) = project.modules.forEach { it.refresh() }
  }
}
