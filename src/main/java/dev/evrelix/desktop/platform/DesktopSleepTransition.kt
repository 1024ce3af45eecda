/*
 * Result of one wake notice: both samples, excluded sleep and boundary bands.
 */
package dev.evrelix.desktop.platform

data class DesktopSleepTransition(
  val will: DesktopClockSample,
  val wake: DesktopClockSample,
  val excludedSleepMs: Long,
  val begin: DesktopTimeBand,
  val end: DesktopTimeBand,
  val segment: Long
)
