package dev.evrelix.desktop.platform.macos

import dev.evrelix.core.DesktopActivitySummary
import dev.evrelix.core.TimePoint

/**
 * Pairs an activity summary with a qualification flag and optional failure text.
 */
internal data class CandidateBatch(
    val summary: DesktopActivitySummary,
    val completeBefore: TimePoint?,
    val candidateQualified: Boolean,
    val failure: String?,
)
