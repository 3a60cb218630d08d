// Stand-in for the host IDE.
package com.intellij.internal.statistic.eventLog

object FeatureUsageLog {
  /**
   * Events are only added to this in-memory list as text, whereas IntelliJ sends them to its
   * statistics event log.
   */
  val events = mutableListOf<String>()
}

class EventLogGroup(val id: String, val version: Int) {
  fun registerEvent(eventId: String) = EventId1<String>("$id.$eventId")
  fun <T1, T2> registerEvent(eventId: String, first: String, second: String) = EventId2<T1, T2>("$id.$eventId", first, second)
}

class EventId1<T>(val eventId: String) {
  fun log(project: Any?, value: T) { FeatureUsageLog.events += "$eventId($value)" }
}

class EventId2<T1, T2>(val eventId: String, val first: String, val second: String) {
  fun log(firstValue: T1, secondValue: T2) { FeatureUsageLog.events += "$eventId($first=$firstValue, $second=$secondValue)" }
}
