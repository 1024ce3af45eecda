/*
 * Supplies input candidates, resumes its clock after a sleep transition, can be invalidated, and
 * reports held and pending counts.
 */
package dev.evrelix.desktop.platform

import dev.evrelix.core.TimePoint

interface DesktopCandidateInput {
    fun candidate(now: TimePoint, raw: DesktopRawSnapshot): DesktopInputCandidate
    fun resumeClock(transition: DesktopSleepTransition)
    fun invalidate(reason: String)
    val heldInputCount: Int
    val pendingInputCount: Int
}
