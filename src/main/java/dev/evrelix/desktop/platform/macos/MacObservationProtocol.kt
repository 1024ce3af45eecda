package dev.evrelix.desktop.platform.macos

import dev.evrelix.core.DesktopActivitySummary
import dev.evrelix.core.TimePoint
import dev.evrelix.desktop.platform.DesktopCandidateInput
import dev.evrelix.desktop.platform.DesktopInputCandidate
import dev.evrelix.desktop.platform.DesktopRawSnapshot
import dev.evrelix.desktop.platform.DesktopSleepTransition
import dev.evrelix.desktop.platform.InputNormalizer
import java.util.PriorityQueue

internal class MacObservationProtocol(
    private val generation: Long,
    private val config: MacObservationConfig = MacObservationConfig(),
) : DesktopCandidateInput {
    private val normalizer = InputNormalizer()
    private val pending = PriorityQueue<CapturedInput>(
        compareBy<CapturedInput> { it.at.monotonicMs }
            .thenBy { it.sequence },
    )
    private val callbackCounts = mutableMapOf<Int, Long>()
    private var baselineCounters: Map<Int, Long>? = null
    private var baselineCallbacks = emptyMap<Int, Long>()
    private var hidCounters: Map<Int, Long>? = null
    private var hidBaseline: Map<Int, Long>? = null
    private var quietCounters: Map<Int, Long>? = null
    private var quietSince: TimePoint? = null
    private var quietEligible = false
    private var heartbeatAt: TimePoint? = null
    private var lastCut: TimePoint? = null
    private var failure: String? = null
    private var maxLagMs = 0L
    private var counterMismatchSince: Long? = null
    private val counterRanges = mutableMapOf<Int, Pair<Long, Long>>()
    private var latestCounterDeltas = emptyMap<Int, CounterDelta>()
    var counterSamples = 0L
        private set
    var matchingCounterSamples = 0L
        private set
    var callbacksObserved = 0L
        private set
    var physicalPressesObserved = 0L
        private set
    var candidateCuts = 0L
        private set
    private var sleepTransition: DesktopSleepTransition? = null

    override val heldInputCount: Int
        get() = normalizer.heldCount()

    override val pendingInputCount: Int
        get() = pending.size

    fun capture(type: Int, fact: CapturedInput) {
        // Facts from another generation are ignored and not counted.
        if (fact.generation != generation) return
        callbacksObserved += 1
        if (fact.kind == CapturedKind.PRESS && !fact.repeat) physicalPressesObserved += 1
        if (!fact.repeat) {
            // Repeats are not counted, so this tally can be compared with the native counters.
            // `and` binds looser than `+`, so the sum is masked and wraps at 2^32 like those
            // counters.
            callbackCounts[type] = (callbackCounts[type] ?: 0L) + 1L and UINT_MASK
        }
        val lag = fact.receivedAt.monotonicMs - fact.at.monotonicMs
        maxLagMs = maxOf(maxLagMs, lag)
        // A fact made before sleep but received after wake has the sleep time inside its lag, so
        // that time is subtracted before the lag check.
        val madeDuringSleep = sleepTransition?.let { transition ->
            fact.at.monotonicMs < transition.will.before.monotonicMs &&
                fact.receivedAt.monotonicMs >= transition.wake.before.monotonicMs
        } ?: false
        val allowedLag = if (madeDuringSleep) {
            sleepTransition?.excludedSleepMs ?: 0L
        } else {
            0L
        }
        val adjustedLag = lag - allowedLag
        // Up to 2 ms of negative lag is tolerated as clock jitter.
        if (
            fact.at.epoch != fact.receivedAt.epoch ||
            adjustedLag < -2L ||
            adjustedLag > config.lagAllowanceMs
        ) invalidate("callback_lag_or_clock")
        // A fact older than the last cut would belong to a window that has already been emitted.
        lastCut?.let { cut ->
            if (fact.at.epoch != cut.epoch || fact.at.monotonicMs < cut.monotonicMs) {
                invalidate("fact_behind_candidate_cut")
            }
        }
        if (pending.size >= config.queueLimit) invalidate("producer_queue_overflow")
        // Nothing is queued once failed, since `invalidate` clears the queue.
        if (failure == null) pending.add(fact)
    }

    override fun resumeClock(transition: DesktopSleepTransition) {
        sleepTransition = transition
        // The heartbeat restarts at wake, so the sleep itself is not treated as a heartbeat gap.
        heartbeatAt = transition.wake.after
    }

    override fun invalidate(reason: String) {
        // Only the first failure reason is kept.
        if (failure == null) failure = reason
        pending.clear()
        normalizer.invalidate()
    }

    override fun candidate(
        now: TimePoint,
        raw: DesktopRawSnapshot,
    ): DesktopInputCandidate {
        val counters = raw.nativeCounters
        // Held inputs only block progress while the baseline is still being taken.
        val heldCountSettled = raw.nativeHeldInputs == 0 || !needsBaseline
        val batch = advance(
            now = now,
            counters = counters,
            allUp = heldCountSettled,
            sourceHealthy = raw.inputRegistered && raw.lifecycleRegistered,
        )
        return DesktopInputCandidate(
            summary = batch.summary,
            before = batch.completeBefore,
            failure = batch.failure,
        )
    }

    fun observeHidCounters(counters: Map<Int, Long>) {
        hidCounters = counters.toMap()
    }

    val counterDiagnostics: Map<Int, CounterDelta>
        get() = latestCounterDeltas

    val maximumLagMs: Long
        get() = maxLagMs

    val needsBaseline: Boolean
        get() = baselineCounters == null

    fun restartInitialQuietBaseline() {
        if (!needsBaseline) {
            // After the baseline, a coverage change cannot be re-baselined and fails instead.
            invalidate("native_coverage_changed")
            return
        }
        quietSince = null
        quietCounters = null
        quietEligible = false
        pending.clear()
        normalizer.clear()
    }

    fun advance(
        now: TimePoint,
        counters: Map<Int, Long>,
        allUp: Boolean,
        sourceHealthy: Boolean,
    ): CandidateBatch {
        heartbeatAt?.let { previous ->
            if (
                previous.epoch != now.epoch ||
                now.monotonicMs < previous.monotonicMs ||
                now.monotonicMs - previous.monotonicMs > config.heartbeatLimitMs
            ) invalidate("producer_heartbeat_gap")
        }
        heartbeatAt = now
        updateCounterDiagnostics(counters)
        if (!sourceHealthy) invalidate("native_source_unhealthy")
        failure?.let {
            return CandidateBatch(
                summary = normalizer.drain(now),
                completeBefore = null,
                candidateQualified = false,
                failure = it,
            )
        }
        val baseline = baselineCounters
        if (baseline == null) {
            // The baseline is taken only after counters stay unchanged with all inputs up for the quiet period.
            val unchanged = quietCounters == counters && allUp && quietEligible && pending.isEmpty()
            // Any change, a held input, or a queued fact restarts the quiet period and drops
            // everything captured so far.
            if (!unchanged) {
                quietSince = now
                quietCounters = counters.toMap()
                quietEligible = allUp
                pending.clear()
                normalizer.clear()
            } else if (now.monotonicMs - (quietSince ?: now).monotonicMs >= config.baselineQuietMs) {
                baselineCounters = counters.toMap()
                baselineCallbacks = callbackCounts.toMap()
                hidBaseline = hidCounters?.toMap()
                lastCut = now
                normalizer.clear()
            }
            // No activity is reported before a baseline exists.
            return CandidateBatch(DesktopActivitySummary(), null, false, null)
        }
        val cgMatched = counters.keys == baseline.keys && counters.all { (type, value) ->
            val nativeDelta = value - baseline.getValue(type) and UINT_MASK
            val callbackDelta = (callbackCounts[type] ?: 0L) - (baselineCallbacks[type] ?: 0L) and UINT_MASK
            nativeDelta == callbackDelta
        }
        // The HID check applies only once HID counters are observed. HID counters without a HID
        // baseline never match.
        val hidMatched = hidCounters?.let { hid ->
            val hidBase = hidBaseline
            hidBase != null && hid.keys == hidBase.keys && hid.all { (type, value) ->
                val nativeDelta = value - hidBase.getValue(type) and UINT_MASK
                val callbackDelta = (callbackCounts[type] ?: 0L) - (baselineCallbacks[type] ?: 0L) and UINT_MASK
                nativeDelta == callbackDelta
            }
        } ?: true
        val matched = cgMatched && hidMatched
        if (!matched) {
            // A mismatch is tolerated for up to the lag allowance from when it was first seen,
            // because callbacks may trail the counters.
            val since = counterMismatchSince ?: now.monotonicMs.also { counterMismatchSince = it }
            if (now.monotonicMs - since > config.lagAllowanceMs) {
                invalidate("counter_backlog_or_scope_mismatch")
            }
            return CandidateBatch(
                summary = DesktopActivitySummary(complete = failure == null),
                completeBefore = null,
                candidateQualified = false,
                failure = failure,
            )
        }
        counterMismatchSince = null
        // The cut trails `now` by the lag allowance, so a callback delivered within the allowed
        // lag still lands before its window closes. With an allowance of 200 and `now` at 10_000,
        // the cut is at 9_800.
        val cutMillis = now.monotonicMs - config.lagAllowanceMs
        // `lastCut` is set whenever a baseline exists. A cut that does not advance emits nothing.
        if (cutMillis <= lastCut!!.monotonicMs) {
            return CandidateBatch(DesktopActivitySummary(), null, false, null)
        }
        val cut = now.copy(
            monotonicMs = cutMillis,
            utcMs = now.utcMs - config.lagAllowanceMs,
        )
        while (true) {
            val next = pending.peek()?.at ?: break
            if (next.monotonicMs >= cutMillis) break
            val fact = pending.remove()
            when (fact.kind) {
                CapturedKind.PRESS -> normalizer.press(fact.token, fact.at, fact.repeat)
                CapturedKind.RELEASE -> normalizer.release(fact.token, fact.at)
                CapturedKind.MOTION -> normalizer.motion(fact.at)
            }
        }
        // Draining one millisecond before the cut makes the summary end just before `cut`.
        val summary = normalizer.drain(cut.copy(monotonicMs = cutMillis - 1L, utcMs = cut.utcMs - 1L))
        if (!summary.complete) {
            invalidate("normalization_incomplete")
            return CandidateBatch(summary, null, false, failure)
        }
        val completeBefore = normalizer.closedBefore(cut)
        // The next window starts at `completeBefore`, not at `cut`.
        lastCut = completeBefore
        candidateCuts += 1
        return CandidateBatch(summary, completeBefore, true, null)
    }

    private fun updateCounterDiagnostics(counters: Map<Int, Long>) {
        val baseline = baselineCounters ?: return
        counterSamples += 1
        latestCounterDeltas = counters.mapValues { (type, value) ->
            val nativeDelta = value - (baseline[type] ?: value) and UINT_MASK
            val observed = (callbackCounts[type] ?: 0L) - (baselineCallbacks[type] ?: 0L) and UINT_MASK
            // Left unmasked, so this can go negative.
            val backlog = nativeDelta - observed
            val range = counterRanges[type]
            counterRanges[type] = minOf(range?.first ?: backlog, backlog) to
                maxOf(range?.second ?: backlog, backlog)
            CounterDelta(
                nativeEvents = nativeDelta,
                receivedEvents = observed,
                minimumBacklog = counterRanges.getValue(type).first,
                maximumBacklog = counterRanges.getValue(type).second,
                finalBacklog = backlog,
            )
        }
        // An empty counter map also counts as matching.
        if (latestCounterDeltas.values.all { it.finalBacklog == 0L }) {
            matchingCounterSamples += 1
        }
    }

    private companion object {
        // Native counters wrap as unsigned 32-bit values.
        const val UINT_MASK = 0xffff_ffffL
    }
}
