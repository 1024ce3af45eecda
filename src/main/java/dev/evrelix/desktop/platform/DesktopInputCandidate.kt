/*
 * Pairs an activity summary with an optional earlier time point and an optional failure message;
 * every field has a default.
 */
package dev.evrelix.desktop.platform

import dev.evrelix.core.DesktopActivitySummary
import dev.evrelix.core.TimePoint

data class DesktopInputCandidate(
  val summary: DesktopActivitySummary = DesktopActivitySummary(),
  val before: TimePoint? = null,
  val failure: String? = null,
)
