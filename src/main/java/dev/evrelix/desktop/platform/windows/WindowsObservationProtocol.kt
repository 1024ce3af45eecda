package dev.evrelix.desktop.platform.windows

import dev.evrelix.core.DesktopActivitySummary
import dev.evrelix.core.TimePoint
import dev.evrelix.desktop.platform.DesktopCandidateInput
import dev.evrelix.desktop.platform.DesktopInputCandidate
import dev.evrelix.desktop.platform.DesktopRawSnapshot
import dev.evrelix.desktop.platform.DesktopSleepTransition
import java.nio.ByteBuffer
import java.util.PriorityQueue

class WindowsObservationProtocol(
    private val lagAllowanceMs: Long = 1_000,
    private val heartbeatLimitMs: Long = 500,
    private val queueLimit: Int = 1024,
) : DesktopCandidateInput {
    private class Packet(val bytes: ByteArray, val at: TimePoint, val sequence: Long)
    /**
     * Ordered by capture time, with ties broken by arrival sequence, so late-arriving packets are
     * still decoded in capture order.
     */
    private val pending = PriorityQueue(compareBy<Packet>{ it.at.monotonicMs }.thenBy { it.sequence })
    private val decoder = WindowsRawInputDecoder()
    private var sequence = 0L
    private var heartbeat: TimePoint? = null
    private var cut: TimePoint? = null
    private var quietSince: TimePoint? = null
    private var rawBacklogSince: TimePoint? = null
    private var sleepTransition: DesktopSleepTransition? = null
    var failure: String? = null
        private set
    var observedPackets = 0L
        private set
    var candidateFrontiers = 0L
        private set
    var maximumLagMs = 0L
        private set

    init {require(lagAllowanceMs > 0 && heartbeatLimitMs > 0 && queueLimit > 0)}

    val needsBaseline: Boolean get() = cut == null
    override val heldInputCount: Int get() = decoder.heldCount()
    override val pendingInputCount: Int get() = pending.size

    /**
     * Restarting the heartbeat at the wake time keeps the sleep itself from counting as a producer
     * heartbeat gap.
     */
    override fun resumeClock(transition: DesktopSleepTransition) {
        sleepTransition = transition
        heartbeat = transition.wake.after
    }

    override fun candidate(now: TimePoint, raw: DesktopRawSnapshot): DesktopInputCandidate {
        observeHeartbeat(now)
        if (!raw.inputRegistered || !raw.lifecycleRegistered || raw.rawQueueFlags == null) {
            invalidate("raw_queue_or_registration_unavailable")
            return DesktopInputCandidate(failure = failure)
        }
        if (raw.rawQueueFlags != 0) {
            // The backlog timer starts at the first nonzero flags and invalidates if the backlog
            // outlasts lagAllowanceMs or spans an epoch change.
            val first = rawBacklogSince ?: now.also{ rawBacklogSince = it }
            if (first.epoch != now.epoch || now.monotonicMs - first.monotonicMs > lagAllowanceMs) invalidate("raw_queue_backlog_timeout")
            return DesktopInputCandidate(failure = failure)
        }
        rawBacklogSince = null
        // Native held inputs only block progress before the baseline cut exists.
        return advanceCandidate(now, raw.nativeHeldInputs == 0 || !needsBaseline, heartbeatObserved = true)
    }

    fun capture(bytes: ByteArray, at: TimePoint, receivedAt: TimePoint) {
        observedPackets += 1
        val lag = receivedAt.monotonicMs - at.monotonicMs
        maximumLagMs = maxOf(maximumLagMs, lag)
        // Packets sent before sleep and received after wake may exclude the sleep time from their lag.
        val sleep = sleepTransition?.takeIf {
            at.monotonicMs < it.will.before.monotonicMs &&
                receivedAt.monotonicMs >= it.wake.before.monotonicMs
        }
        val awakeLag = lag - (sleep?.excludedSleepMs ?: 0)
        // Lag outside 0..lagAllowanceMs fails, including negative lag. For example, 1_500 ms lag
        // minus 600 ms of excluded sleep is 900 ms, which passes with the default allowance.
        if (at.epoch != receivedAt.epoch || awakeLag !in 0..lagAllowanceMs) invalidate("message_lag_or_clock")
        cut?.let { if (it.epoch != at.epoch || at.monotonicMs < it.monotonicMs) invalidate("packet_behind_candidate_cut") }
        if (pending.size >= queueLimit || bytes.size !in 40..256) invalidate("packet_queue_or_size")
        // Copied so later reuse of the caller's array cannot alter a queued packet.
        if (failure == null) pending.add(Packet(bytes.copyOf(), at, ++sequence))
        quietSince = null
    }
    fun advance(now: TimePoint, allUp: Boolean): DesktopActivitySummary =
        advanceCandidate(now, allUp).summary.copy(complete = false)

    private fun observeHeartbeat(now: TimePoint) {
        heartbeat?.let {
            if (it.epoch != now.epoch || now.monotonicMs < it.monotonicMs ||
                now.monotonicMs - it.monotonicMs > heartbeatLimitMs
            ) invalidate("producer_heartbeat_gap")
        }
        heartbeat = now
    }

    private fun advanceCandidate(
        now: TimePoint,
        allUp: Boolean,
        heartbeatObserved: Boolean = false,
    ): DesktopInputCandidate {
        if (!heartbeatObserved) observeHeartbeat(now)
        if (failure != null) return DesktopInputCandidate(failure = failure)
        // The baseline needs lagAllowanceMs of quiet with everything up and nothing queued. Any
        // packet or held input restarts the wait.
        if (cut == null) {
            if (!allUp || pending.isNotEmpty()) {
                pending.clear(); quietSince = null; return DesktopInputCandidate(failure = failure)
            }
            val first = quietSince ?: now.also { quietSince = it }
            if (now.monotonicMs - first.monotonicMs >= lagAllowanceMs) cut = now
            return DesktopInputCandidate(failure = failure)
        }
        // The frontier trails now by the lag allowance, so every packet that can still legally
        // arrive lies after it. For example, now 10_000 gives a candidate of 9_000.
        val candidate = now.copy(monotonicMs = now.monotonicMs - lagAllowanceMs, utcMs = now.utcMs - lagAllowanceMs)
        if (candidate.monotonicMs <= cut!!.monotonicMs) return DesktopInputCandidate(failure = failure)
        while (true) {
            val queued = pending.peek() ?: break
            if (queued.at.monotonicMs >= candidate.monotonicMs) break
            val packet = pending.remove()
            decoder.consume(ByteBuffer.wrap(packet.bytes), packet.at)
        }
        // Draining to candidate minus 1 keeps the frontier exclusive. Packets at exactly the
        // candidate time stay queued.
        val summary = decoder.drain(
            candidate.copy(monotonicMs = candidate.monotonicMs - 1, utcMs = candidate.utcMs - 1)
        )
        if (!summary.complete) invalidate("normalization_incomplete")
        val next = decoder.closedBefore(candidate)
        cut = next
        candidateFrontiers += 1
        return DesktopInputCandidate(summary, next, failure)
    }

    /**
     * Only the first reason is kept, and failure is never cleared in this class.
     */
    override fun invalidate(reason: String) {
        if (failure == null) failure = reason
        pending.clear()
        decoder.invalidate()
    }
}
