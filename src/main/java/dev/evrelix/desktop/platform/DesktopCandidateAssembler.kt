/*
 * Turns lifecycle observations and input samples into DesktopCandidateBatch values for one
 * generation and epoch. Lifecycle calls feed a DesktopSleepProtocol. Each sample first lets that
 * protocol resume the input clock, then reads a direct candidate unless sleep is pending, and
 * holds candidates while a boundary is pending. A failure from either the protocol or the input
 * invalidates the input and drops held candidates. Otherwise the held or direct candidates are
 * merged into one summary. boundary is rewritten by every call and is volatile, so readers on
 * other threads see the latest value.
 */
package dev.evrelix.desktop.platform

import dev.evrelix.core.DesktopActivitySummary

internal class DesktopCandidateAssembler(
    private val generation: Long,
    private val epoch: String,
    private val input: DesktopCandidateInput
) {
    val sleep = DesktopSleepProtocol(generation, epoch)
    /**
     * Buffers candidates gathered while a sleep boundary was pending; the next sample after the
     * boundary resolves flushes them in order.
     */
    private val held = mutableListOf<DesktopInputCandidate>()
    @Volatile
    var boundary: DesktopBoundaryState = DesktopBoundaryState()
        private set

    fun lifecycle(kind: Int, sample: DesktopClockSample, registration: Long, sequence: Long) {
        // For this generation, kind 1 with held input invalidates the protocol before it observes
        // the event.
        if (kind == 1 && registration == generation && input.heldInputCount != 0) sleep.invalidate("held_input_before_sleep")
        sleep.observe(kind, sample, registration, sequence)
        boundary = DesktopBoundaryState(sleep.pending)
    }

    fun prepareInputAfterWake() {
        sleep.resumeTransition()?.let(input::resumeClock)
    }

    fun sample(clock: DesktopClockSample, raw: DesktopRawSnapshot): DesktopCandidateBatch {
        prepareInputAfterWake()
        // Captured before tick, which may resolve the boundary, so the candidate from this sample
        // is still held.
        val wasPending = sleep.pending
        val direct = if (sleep.phase == DesktopSleepPhase.SLEEP_PENDING) null else input.candidate(clock.after, raw)
        direct?.failure?.let(sleep::invalidate)
        // Candidates seen while a sleep boundary is pending are held (at most 64) until it resolves.
        if (wasPending && direct != null) if (held.size >= 64) sleep.invalidate("resume_batch_overflow") else held += direct
        val events = sleep.tick(clock, direct, raw, input.heldInputCount, input.pendingInputCount)
        // A protocol failure takes precedence over the candidate's own failure.
        val failure = sleep.failure ?: direct?.failure
        if (failure != null) {
            input.invalidate(failure)
            held.clear()
            boundary = DesktopBoundaryState()
            return DesktopCandidateBatch(
                generation,
                epoch,
                sleep.segment,
                DesktopInputCandidate(failure = failure),
                null,
                failure = failure
            )
        }
        if (sleep.pending) {
            boundary = DesktopBoundaryState(pending = true)
            return DesktopCandidateBatch(
                generation,
                epoch,
                sleep.segment,
                DesktopInputCandidate(),
                sleep.coveredBefore,
                boundary = boundary
            )
        }
        val candidates = when {
            // A non-empty held list already contains this sample's direct candidate, because held
            // is only filled when wasPending was true.
            held.isNotEmpty() -> held.toList().also { held.clear() }
            direct != null -> listOf(direct)
            else -> emptyList()
        }
        val summary = DesktopActivitySummary(
            candidates.flatMap { it.summary.presses },
            candidates.flatMap { it.summary.motionSegments },
            candidates.flatMap { it.summary.holdSegments },
            candidates.all { it.summary.complete }
        )
        // before comes from the last candidate that has one.
        val before = candidates.mapNotNull { it.before }.lastOrNull()
        // Relies on tick having set transition whenever it returns events, and reports its begin
        // and end bands as uncertainty.
        boundary = if (events.isEmpty()) DesktopBoundaryState() else DesktopBoundaryState(uncertainty = listOf(sleep.transition!!.begin, sleep.transition!!.end))
        return DesktopCandidateBatch(
            generation = generation,
            epoch = epoch,
            clockSegment = sleep.segment,
            input = DesktopInputCandidate(summary = summary, before = before),
            lifecycleBefore = sleep.coveredBefore,
            lifecycle = events,
            boundary = boundary
        )
    }

    /**
     * Resets the protocol and the input, drops held candidates and clears the boundary.
     */
    fun invalidate(reason: String) {
        sleep.invalidate(reason)
        input.invalidate(reason)
        held.clear()
        boundary = DesktopBoundaryState()
    }
}
