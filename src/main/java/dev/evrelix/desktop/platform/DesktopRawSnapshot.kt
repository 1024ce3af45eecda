/*
 * Raw platform readings: registration flags, a nullable native held-input count, counters keyed by
 * integer with their ages, queue flags, an overflow count, and sleep and session signals.
 */
package dev.evrelix.desktop.platform

data class DesktopRawSnapshot(
  val inputRegistered: Boolean,
  val lifecycleRegistered: Boolean,
  val nativeHeldInputs: Int?,
  val nativeCounters: Map<Int, Long> = emptyMap(),
  val rawQueueFlags: Int? = null,
  val overflowCount: Long = 0,
  val nativeCounterAgesMs: Map<Int, Long> = emptyMap(),
  val confirmedSleep: Boolean = false,
  val loginSessionChanged: Boolean = false,
)
