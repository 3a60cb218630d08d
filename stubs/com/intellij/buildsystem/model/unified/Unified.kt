// Stand-in for the host IDE.
package com.intellij.buildsystem.model.unified

data class UnifiedCoordinates(val groupId: String?, val artifactId: String?, val version: String?) {
  val displayName: String get() = listOfNotNull(groupId, artifactId, version).joinToString(":")
}

data class UnifiedDependency(val coordinates: UnifiedCoordinates, val scope: String?) {
  constructor(groupId: String?, artifactId: String?, version: String?, configuration: String?) :
    this(UnifiedCoordinates(groupId, artifactId, version), configuration)
}

data class UnifiedDependencyRepository(val id: String?, val name: String?, val url: String)
