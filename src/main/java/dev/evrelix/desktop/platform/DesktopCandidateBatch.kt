/*
 * Holds one assembled sample for a generation and epoch: the input candidate, lifecycle events and
 * their cutoff, boundary state and an optional failure reason.
 */
package dev.evrelix.desktop.platform

import dev.evrelix.core.EngineEvent
import dev.evrelix.core.TimePoint

data class DesktopCandidateBatch(
    val generation: Long,
    val epoch: String,
    val clockSegment: Long,
    val input: DesktopInputCandidate,
    val lifecycleBefore: TimePoint?,
    val lifecycle: List<EngineEvent> = emptyList(),
    val boundary: DesktopBoundaryState = DesktopBoundaryState(),
    val failure: String? = null
)
