/*
 * Closed range between two time points; contains compares monotonic milliseconds only and ignores
 * UTC.
 */
package dev.evrelix.desktop.platform

import dev.evrelix.core.TimePoint

data class DesktopTimeBand(
  val earliest: TimePoint,
  val latest: TimePoint,
  val kind: DesktopBandKind = DesktopBandKind.LIFECYCLE
) {
  // Points from another epoch are not rejected.
  operator fun contains(at: TimePoint): Boolean =
    at.epoch != earliest.epoch || at.monotonicMs in earliest.monotonicMs..latest.monotonicMs
}
