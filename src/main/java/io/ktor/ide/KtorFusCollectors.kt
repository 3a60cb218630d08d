/*
 * Registers a usage-statistics event group named ktor, version 1, with one event recording the
 * source and target of each generated test.
 */
package io.ktor.ide

import com.intellij.internal.statistic.eventLog.EventLogGroup
import io.ktor.ide.actions.test.TestGenerationSource
import io.ktor.ide.actions.test.TestGenerationTarget

object KtorFusCollectors {
  private val GROUP = EventLogGroup("ktor", 1)

  val KTOR_FUS_EVENT_TEST_GENERATED = GROUP.registerEvent<TestGenerationSource, TestGenerationTarget>("test.generated", "source", "target")
}
