package io.ktor.ide.initializr

import io.ktor.ide.initializr.json.KtorMigration
import io.ktor.ide.initializr.json.KtorPluginDescriptor

/** Client of the project generator's web API. */
class KtorGeneratorWebAPI {
  fun getPlugins(ktorVersion: String): List<KtorPluginDescriptor> = TODO("completion: issue 8")

  fun getLatestMigration(): KtorMigration? = TODO("migration: issue 9")

  companion object {
    private val instance = KtorGeneratorWebAPI()
    fun getInstance(): KtorGeneratorWebAPI = instance
  }
}
