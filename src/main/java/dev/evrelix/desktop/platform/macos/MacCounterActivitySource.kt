/*
 * Samples macOS input event counters and their ages on a background daemon thread about every 100
 * ms, pairs each reading with an uptime clock sample, and feeds it into a per-generation assembler
 * whose batches go to a shared output that poll() drains. Native lifecycle notices arrive on a
 * bridge callback, are queued with the generation that registered them, and are drained by the
 * worker before each sample so notices from an older generation are dropped. Any failure marks the
 * source unhealthy, invalidates admission and sets restartPending. The next poll() then forwards
 * only the loss event and starts a fresh generation. Lifecycle registration is awaited for up to
 * 15 s and retried with doubling backoff when a restart cannot reuse it.
 */
package dev.evrelix.desktop.platform.macos

import dev.evrelix.core.EventPayload
import dev.evrelix.core.ReducerInput
import dev.evrelix.core.TimePoint
import dev.evrelix.desktop.platform.DesktopAutoRecoveringCandidateSource
import dev.evrelix.desktop.platform.DesktopBoundaryState
import dev.evrelix.desktop.platform.DesktopCandidateAssembler
import dev.evrelix.desktop.platform.DesktopCandidateBatch
import dev.evrelix.desktop.platform.DesktopCandidateOutput
import dev.evrelix.desktop.platform.DesktopClockSample
import dev.evrelix.desktop.platform.DesktopInputCandidate
import dev.evrelix.desktop.platform.DesktopQualification
import dev.evrelix.desktop.platform.DesktopRawSnapshot
import dev.evrelix.desktop.platform.DesktopSleepPhase

import java.lang.ref.Reference
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import kotlin.math.roundToLong

internal class MacCounterActivitySource(
    private val bridge: MacBridge,
    private val clock: MacClock, private val graphics: CoreGraphics = CoreGraphics.load(),
    private val admission: MacCounterAdmission = MacCounterAdmission(
        MacCounterAdmission.runtimeEnvironment(bridge),
    ),
    private val manualTestMode: Boolean = false,
) : DesktopAutoRecoveringCandidateSource, AutoCloseable {
    /**
     * True while a generation is active; the worker loop runs only while it holds, and stop clears
     * it before interrupting the thread.
     */
    private val enabled = AtomicBoolean(false)
    /**
     * Bumped on every start and every restart; callbacks, queued notices, owner and failOwner
     * compare against it so work from an older registration is ignored.
     */
    private val generation = AtomicLong()
    /**
     * Stamped onto each queued notice and never reset, so notices keep a strict arrival order
     * across generations.
     */
    private val lifecycleSequence = AtomicLong()
    /**
     * Set on the first failure of a generation; while set, the worker only idles, produce and
     * failOwner return early, and the next poll performs the restart.
     */
    private val restartPending = AtomicBoolean(false)
    /**
     * Written by the native callback thread and read by the worker thread; the callback caps its
     * size at MAX_LIFECYCLE_QUEUE.
     */
    private val lifecycleIngress = ConcurrentLinkedQueue<LifecycleNotice>()
    private val output = DesktopCandidateOutput(qualification = DesktopQualification.UNQUALIFIED, prefix = "mac-counter", productionAdmission = admission)
    @Volatile private var owner: Owner? = null
    @Volatile private var thread: Thread? = null
    @Volatile private var healthy = false
    @Volatile private var lifecycleRegistered = false
    @Volatile private var lifecycleStarted = false
    /**
     * Starts true, turns false when the lifecycle first starts, and becomes true again only after
     * a successful eb_lifecycle_stop.
     */
    @Volatile private var lifecycleCleanupComplete = true
    /**
     * Monotonic time of the last start attempt, used for the 15 s registration timeout.
     */
    @Volatile private var lifecycleRegistrationStartedAtMs = 0L
    @Volatile private var lifecycleRetryAtMs = 0L
    @Volatile private var lifecycleRetryDelayMs = LIFECYCLE_RETRY_MIN_MS
    @Volatile private var failure: String? = null
    /**
     * Counts samples whose input candidate had a before value while the classifier reported no
     * failure.
     */
    @Volatile private var candidateFrontiers = 0L
    /**
     * The callback last handed to the bridge; the worker's retry path reuses it, and stop or
     * worker exit clears it.
     */
    private var lifecycleCallback: MacBridge.LifecycleClockCallback? = null

    /**
     * Healthy requires the flag, no sleep failure and an AWAKE phase; the reported failure falls
     * back to the assembler's sleep failure when none is set here.
     */
    fun status(): MacCounterObservationStatus {
        val current = owner
        val decision = admission.snapshot()
        val classification = current?.classifier?.lastClassification()
        return MacCounterObservationStatus(
            enabled = enabled.get(),
            healthy = healthy && current?.assembler?.sleep?.failure == null && current?.assembler?.sleep?.phase == DesktopSleepPhase.AWAKE,
            baselineEstablished = classification?.baselineEstablished ?: false,
            lifecycleRegistered = lifecycleRegistered,
            candidateFrontiers = candidateFrontiers,
            failure = failure ?: current?.assembler?.sleep?.failure,
            productionAdmission = decision,
        )
    }

    /**
     * Enabling twice is a no-op, but disabling always runs stop, even when already stopped.
     */
    @Synchronized
    override fun setEnabled(enabled: Boolean) {
        if (!enabled) {
            stop()
            return
        }
        if (this.enabled.get()) return
        start()
    }

    /**
     * Registration state is initialized before the callback exists, so enabled and generation
     * already match when the first notice fires. In manual test mode no thread or lifecycle is
     * started, and registration counts as ready. A failed lifecycle start still starts the worker,
     * leaving the pending restart to the next poll.
     */
    private fun start() {
        val registration = generation.incrementAndGet()
        lifecycleRetryAtMs = 0L
        lifecycleRetryDelayMs = LIFECYCLE_RETRY_MIN_MS
        initializeRegistration(registration, manualTestMode)
        if (manualTestMode) return
        val callback = createLifecycleCallback(registration)
        lifecycleCallback = callback
        startLifecycle(callback)?.let { failure -> failOwner(registration, failure) }
        thread = Thread({ runOwner(callback) }, "eye-break-mac-counter").also {
            it.isDaemon = true
            it.start()
        }
    }

    /**
     * Notices pass only while enabled and only for this callback's generation. Kind 0 confirms
     * registration and resets the backoff; every other kind is queued with before and after times
     * converted through clock.at. With 64 notices already pending, the 65th empties the queue and
     * leaves a single overflow notice in its place.
     */
    private fun createLifecycleCallback(registration: Long): MacBridge.LifecycleClockCallback {
        return MacBridge.LifecycleClockCallback { kind, before, awake, after ->
            if (enabled.get() && generation.get() == registration) {
                if (kind == LIFECYCLE_REGISTERED) {
                    lifecycleRegistered = true
                    lifecycleRetryAtMs = 0L
                    lifecycleRetryDelayMs = LIFECYCLE_RETRY_MIN_MS
                } else {
                    // When the queue is full, drop pending notices and report an overflow instead.
                    val safeKind = if (lifecycleIngress.size >= MAX_LIFECYCLE_QUEUE) {
                        lifecycleIngress.clear()
                        LIFECYCLE_OVERFLOW
                    } else kind
                    lifecycleIngress += LifecycleNotice(
                        safeKind,
                        DesktopClockSample(
                            clock.at(before),
                            awake,
                            clock.at(after),
                            1L,
                        ),
                        registration,
                        lifecycleSequence.incrementAndGet(),
                    )
                }
            }
            Unit
        }
    }

    /**
     * lifecycleStarted is set before the bridge call so the catch paths' stopLifecycle really
     * calls eb_lifecycle_stop. Passing assumeAlreadyRegistered means no kind 0 confirmation is
     * awaited. The result is null on success or a failure reason string.
     */
    @Synchronized
    private fun startLifecycle(
        callback: MacBridge.LifecycleClockCallback,
        assumeAlreadyRegistered: Boolean = false,
    ): String? {
        val alreadyStarted = lifecycleStarted
        lifecycleRegistrationStartedAtMs = clock.now().monotonicMs
        lifecycleRegistered = assumeAlreadyRegistered
        lifecycleStarted = true
        if (!alreadyStarted) lifecycleCleanupComplete = false
        return try {
            bridge.eb_lifecycle_start_clock(callback)
            if (assumeAlreadyRegistered) {
                lifecycleRegistered = true
                lifecycleRetryAtMs = 0L
                lifecycleRetryDelayMs = LIFECYCLE_RETRY_MIN_MS
            }
            null
        } catch (_: Exception) {
            stopLifecycle()
            "lifecycle_registration_failed"
        } catch (_: LinkageError) {
            stopLifecycle()
            "lifecycle_bridge_unavailable"
        }
    }

    /**
     * Each generation gets a fresh classifier and an assembler anchored at the current epoch, and
     * admission and output are reset to it. enabled is set last. lifecycleReady true means the
     * worker will not wait for a registration callback.
     */
    private fun initializeRegistration(registration: Long, lifecycleReady: Boolean) {
        val classifier = MacCounterClassifier()
        owner = Owner(registration, classifier, DesktopCandidateAssembler(registration, clock.now().epoch, classifier))
        admission.reset(registration)
        output.reset(registration)
        lifecycleIngress.clear()
        candidateFrontiers = 0
        failure = null
        healthy = true
        lifecycleRegistered = lifecycleReady
        enabled.set(true)
    }

    /**
     * Until registration is confirmed, the worker only starts the lifecycle when the retry time
     * has come, and it times out a start left unconfirmed. For example, a start at 1000 ms
     * monotonic times out once now reaches 16000. Sleeps are skipped when a restart is pending so
     * the loop idles straight away.
     */
    private fun runOwner(callback: MacBridge.LifecycleClockCallback) {
        try {
            while (enabled.get()) {
                if (restartPending.get()) {
                    Thread.sleep(SAMPLE_INTERVAL_MS)
                    continue
                }
                val registration = generation.get()
                if (!lifecycleRegistered) {
                    val now = clock.now().monotonicMs
                    if (!lifecycleStarted && now >= lifecycleRetryAtMs) {
                        val activeCallback = lifecycleCallback ?: createLifecycleCallback(registration).also {
                            lifecycleCallback = it
                        }
                        startLifecycle(activeCallback)?.let { failure ->
                            failOwner(registration, failure)
                        }
                    }
                    if (!lifecycleRegistered) {
                        if (lifecycleStarted &&
                            now - lifecycleRegistrationStartedAtMs >=
                            LIFECYCLE_REGISTRATION_TIMEOUT_MS
                        ) {
                            failOwner(registration, "lifecycle_registration_timeout")
                            lifecycleRegistered = false
                            stopLifecycle()
                        }
                        if (enabled.get() && !restartPending.get()) Thread.sleep(SAMPLE_INTERVAL_MS)
                        continue
                    }
                }
                // Queued lifecycle notices are applied before the sample, so the assembler sees
                // them in arrival order ahead of the reading.
                try {
                    drainLifecycle(registration)
                    produce(nativeSample())
                } catch (_: Exception) {
                    failOwner(registration, "counter_sample_failed")
                } catch (_: LinkageError) {
                    failOwner(registration, "counter_api_unavailable")
                }
                if (enabled.get() && !restartPending.get()) Thread.sleep(SAMPLE_INTERVAL_MS)
            }
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        } finally {
            // Teardown happens only when the loop ended because the source was disabled.
            if (!enabled.get()) {
                enabled.set(false)
                healthy = false
                stopLifecycle()
                lifecycleRegistered = false
                lifecycleCallback = null
            }
            // Keeps the callback strongly reachable until the worker ends, so the native side
            // never holds a collected callback.
            Reference.reachabilityFence(callback)
        }
    }

    /**
     * Counters are masked to unsigned values, so a raw -1 becomes 4294967295. Ages turn seconds
     * into rounded milliseconds, so 1.2345 s becomes 1235. The upper bound keeps that
     * multiplication inside Long range. Uptime in nanoseconds is read between two clock reads and
     * divided down to milliseconds, and the sample is stamped with the later read.
     */
    private fun nativeSample(): Pair<MacCounterSample, DesktopClockSample> {
        // Counters are unsigned 32-bit values.
        val counters = MAC_COUNTER_EVENT_TYPES.associateWith {
            graphics.CGEventSourceCounterForEventType(COMBINED_SESSION_STATE, it).toLong() and UINT32_MASK
        }
        // Ages that are not finite, negative or too large are reported as -1.
        val ages = MAC_COUNTER_EVENT_TYPES.associateWith {
            val seconds = graphics.CGEventSourceSecondsSinceLastEventType(COMBINED_SESSION_STATE, it)
            if (!seconds.isFinite() || seconds < 0.0 || seconds > Long.MAX_VALUE / 1_000.0) {
                -1L
            } else {
                (seconds * 1_000.0).roundToLong()
            }
        }
        val before = clock.now()
        val awakeMs = bridge.eb_uptime_ns() / 1_000_000L
        val after = clock.now()
        return MacCounterSample(after, counters, ages) to DesktopClockSample(
            before,
            awakeMs,
            after,
            1L,
        )
    }

    /**
     * Polls until the queue is empty. Notices from another generation are removed and discarded,
     * not applied.
     */
    private fun drainLifecycle(registration: Long) {
        val current = owner ?: return
        while (true) {
            val notice = lifecycleIngress.poll() ?: return
            if (notice.generation == registration) {
                current.assembler.lifecycle(
                    notice.kind,
                    notice.sample,
                    notice.generation,
                    notice.sequence,
                )
            }
        }
    }

    /**
     * Synchronized with failOwner, restart and stop. A sample is dropped while a restart is
     * pending or when it belongs to an owner from a superseded generation. A failure is taken from
     * the batch, then its input, then the classifier. A failing batch is still offered so the
     * output can report it.
     */
    @Synchronized
    private fun produce(sample: Pair<MacCounterSample, DesktopClockSample>) {
        val current = owner ?: return
        if (restartPending.get() || current.generation != generation.get()) return
        val (counterSample, clockSample) = sample
        val batch = current.assembler.sample(
            clockSample,
            DesktopRawSnapshot(
                inputRegistered = true,
                lifecycleRegistered = lifecycleRegistered,
                nativeHeldInputs = 0,
                nativeCounters = counterSample.counters,
                nativeCounterAgesMs = counterSample.agesMs,
                confirmedSleep = counterSample.confirmedSleep,
                loginSessionChanged = counterSample.loginSessionChanged,
            ),
        )
        val classification = current.classifier.lastClassification()
        if (classification.failure == null && batch.input.before != null) candidateFrontiers++
        failure = batch.failure ?: batch.input.failure ?: classification.failure
        if (failure != null) {
            healthy = false
            admission.invalidate(current.generation)
            restartPending.set(true)
        }
        output.offer(batch)
    }

    /**
     * Uses the sample's own time for both clock reads and its monotonic milliseconds as the awake
     * value.
     */
    internal fun sampleForTest(sample: MacCounterSample) {
        check(manualTestMode && enabled.get()) { "Manual sample requires an enabled test source" }
        val now = sample.now
        produce(sample to DesktopClockSample(now, now.monotonicMs, now, 1L))
    }

    /**
     * Only the first failure of the current generation counts; later ones, or ones from stale
     * generations, are ignored until a restart clears restartPending. The offered batch carries
     * only the reason, so the output can report the loss.
     */
    @Synchronized
    private fun failOwner(registration: Long, reason: String) {
        if (generation.get() != registration || restartPending.get()) return
        failure = reason
        healthy = false
        admission.invalidate(registration)
        restartPending.set(true)
        output.offer(
            DesktopCandidateBatch(
                registration,
                clock.now().epoch,
                0,
                DesktopInputCandidate(failure = reason),
                null,
                failure = reason,
            ),
        )
    }

    /**
     * The output is drained before restarting. During a restart only the first ObservationLost
     * event is returned, with its generation cleared; without one, the full result passes through.
     * The restart runs on the caller's thread.
     */
    override fun poll(processedAt: TimePoint): ReducerInput {
        val result = output.poll(processedAt)
        if (restartPending.get()) {
            // Restart after a loss and forward only the loss event.
            val loss = result.events.firstOrNull { it.payload is EventPayload.ObservationLost }
            restartAfterLoss()
            return if (loss != null) ReducerInput(processedAt, listOf(loss.copy(generation = null))) else result
        }
        return result
    }

    /**
     * The flag is re-checked under the lock. If the old lifecycle was started and confirmed, it is
     * re-registered with a new callback assumed registered. Otherwise it is stopped and a
     * backed-off retry is scheduled for the worker. restartPending is cleared only after the new
     * generation is ready, and a lifecycle failure is reported afterwards because failOwner
     * ignores calls while it is pending.
     */
    @Synchronized
    private fun restartAfterLoss() {
        if (!restartPending.get()) return
        enabled.set(true)
        val registration = generation.incrementAndGet()
        val lifecycleAlreadyRegistered = lifecycleStarted && lifecycleRegistered
        initializeRegistration(registration, manualTestMode || lifecycleAlreadyRegistered)
        val lifecycleFailure = if (manualTestMode) {
            null
        } else {
            createLifecycleCallback(registration).also { lifecycleCallback = it }.let { callback ->
                if (lifecycleAlreadyRegistered) {
                    startLifecycle(callback, true)
                } else {
                    stopLifecycle()
                    lifecycleRegistered = false
                    scheduleLifecycleRetry()
                    null
                }
            }
        }
        restartPending.set(false)
        lifecycleFailure?.let { failOwner(registration, it) }
    }

    /**
     * Example: a 5000 ms delay schedules the retry at now + 5000 and sets the next delay to 10000,
     * then 20000, then 30000, where 40000 is capped. A confirmed registration resets it to 5000.
     */
    private fun scheduleLifecycleRetry() {
        val delay = lifecycleRetryDelayMs.coerceIn(LIFECYCLE_RETRY_MIN_MS, LIFECYCLE_RETRY_MAX_MS)
        lifecycleRetryAtMs = clock.now().monotonicMs + delay
        lifecycleRetryDelayMs = (delay * 2).coerceAtMost(LIFECYCLE_RETRY_MAX_MS)
    }

    /**
     * Combines the current assembler's boundary with the uncertainty from the output's last poll,
     * or returns a default state when there is no owner.
     */
    override fun boundaryState(): DesktopBoundaryState =
        owner?.assembler?.boundary?.copy(
            uncertainty = output.lastPollBoundary.uncertainty,
        ) ?: DesktopBoundaryState()

    /**
     * Production for the current generation is revoked first. The worker gets up to one second to
     * end; owner, pending output and queued notices are discarded only if it actually stopped. The
     * lifecycle is stopped in either case.
     */
    @Synchronized
    private fun stop() {
        val registration = generation.get()
        output.revokeProduction(registration)
        enabled.set(false)
        restartPending.set(false)
        if (manualTestMode) {
            owner?.classifier?.invalidate("disabled")
            owner = null
            output.clearPending()
            healthy = false
            lifecycleRegistered = false
            return
        }
        thread?.interrupt()
        thread?.join(1_000)
        stopLifecycle()
        if (thread?.isAlive != true) {
            owner?.classifier?.invalidate("disabled")
            owner = null
            thread = null
            output.clearPending()
            lifecycleIngress.clear()
        }
        healthy = false
        lifecycleRegistered = false
        lifecycleCallback = null
    }

    /**
     * Does nothing unless the lifecycle was started. A cleanup failure is recorded without
     * overwriting an earlier failure reason.
     */
    private fun stopLifecycle() {
        if (!lifecycleStarted) return
        lifecycleStarted = false
        try {
            bridge.eb_lifecycle_stop()
            lifecycleCleanupComplete = true
        } catch (_: Exception) {
            lifecycleCleanupComplete = false
            failure = failure ?: "lifecycle_cleanup_failed"
        } catch (_: LinkageError) {
            lifecycleCleanupComplete = false
            failure = failure ?: "lifecycle_cleanup_unavailable"
        }
    }

    @Synchronized
    override fun close() = stop()

    /**
     * True only when no worker is alive, the lifecycle is not started and the last stop attempt
     * succeeded.
     */
    fun cleanupComplete(): Boolean = thread?.isAlive != true && !lifecycleStarted && lifecycleCleanupComplete


    private data class LifecycleNotice(
        val kind: Int,
        val sample: DesktopClockSample,
        val generation: Long,
        val sequence: Long,
    )
    /**
     * Binds one generation to its classifier and assembler so a stale owner can be recognised in
     * produce.
     */
    private class Owner(
        val generation: Long,
        val classifier: MacCounterClassifier,
        val assembler: DesktopCandidateAssembler,
    )

    private companion object {
        const val SAMPLE_INTERVAL_MS = 100L
        const val MAX_LIFECYCLE_QUEUE = 64
        /**
         * Kind 0 is consumed by the callback as a registration confirmation; kind 99 is the notice
         * that replaces a full queue.
         */
        const val LIFECYCLE_REGISTERED = 0
        const val LIFECYCLE_OVERFLOW = 99
        const val LIFECYCLE_REGISTRATION_TIMEOUT_MS = 15_000L
        const val LIFECYCLE_RETRY_MIN_MS = 5_000L
        const val LIFECYCLE_RETRY_MAX_MS = 30_000L
        const val COMBINED_SESSION_STATE = 0
        const val UINT32_MASK = 0xffff_ffffL
    }
}
