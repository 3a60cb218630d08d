// Stand-in for the host IDE.
package com.intellij.microservices.utils

import com.intellij.internal.statistic.eventLog.EventLogGroup

const val URL_INLAY_GENERATE_TEST_ACTION_ID = "generate.test"

val URL_INLAY_ACTION_TRIGGERED_EVENT = EventLogGroup("microservices", 1).registerEvent("url.inlay.action.triggered")
