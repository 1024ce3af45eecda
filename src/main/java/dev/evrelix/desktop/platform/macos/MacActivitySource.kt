package dev.evrelix.desktop.platform.macos

import com.sun.jna.Pointer
import com.sun.jna.ptr.LongByReference
import dev.evrelix.core.DesktopActivitySummary
import dev.evrelix.core.EventPayload
import dev.evrelix.core.ReducerInput
import dev.evrelix.core.TimePoint
import dev.evrelix.desktop.platform.DesktopBoundaryState
import dev.evrelix.desktop.platform.DesktopCandidateOutput
import dev.evrelix.desktop.platform.DesktopCandidateSource
import dev.evrelix.desktop.platform.DesktopClockSample
import dev.evrelix.desktop.platform.DesktopQualification
import dev.evrelix.desktop.platform.DesktopRawSnapshot
import java.lang.ref.Reference
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * The raw macOS event source. A listen-only event tap on its own run-loop thread hands every
 * keyboard and mouse event to MacCandidateProducer; the bridge's lifecycle, secure-input and HID
 * consumer witnesses run beside it; a heartbeat samples the event system's counters and the clock
 * and publishes each batch under the production admission. Unlike the counter source it does not
 * restart after a loss: a lost registration stays lost until the source is enabled again.
 *
 * With [diagnostics] set the producer captures its diagnostics, the admission refuses production
 * as diagnostic, and lifecycle notices, consumer failures, the first loss of each registration and
 * a sample per heartbeat are handed to [diagnostics]. [runLoopMode] is the run-loop mode the tap
 * runs in, kCFRunLoopDefaultMode on macOS.
 */
internal class MacActivitySource(
    private val bridge: MacBridge,
    private val clock: MacClock,
    private val graphics: CoreGraphics = CoreGraphics.load(),
    private val foundation: CoreFoundation = CoreFoundation.load(),
    private val runLoopMode: () -> Pointer = { CoreFoundation.defaultMode() },
    private val diagnostics: ((MacDiagnosticRecord) -> Unit)? = null,
) : DesktopCandidateSource, AutoCloseable {
    private val enabled = AtomicBoolean(false)
    private val generation = AtomicLong()
    private val sequence = AtomicLong()
    private val lifecycleSequence = AtomicLong()
    private val producer = MacCandidateProducer(clock.now().epoch, diagnosticCapture = diagnostics != null)
    private val latch = MacConsumerFailureLatch()
    private val qualification = MacProductionQualification.production(diagnostic = diagnostics != null)
    // A failure the source already knows of withdraws the admission before the output reads it.
    private val admission = MacLiveProductionAdmission(qualification) {
        it == generation.get() && (failure != null || latch.snapshot() != null)
    }
    private val output = DesktopCandidateOutput(DesktopQualification.UNQUALIFIED, "mac-raw", admission)
    private val tapLock = Any()
    private val consumerLock = Any()
    private val consumerHeld = HashSet<Long>()
    private val hidCounts = HashMap<Int, Long>()
    private var consumerCounts = MacConsumerDiagnostics()
    @Volatile private var heartbeat: Thread? = null
    @Volatile private var tapThread: Thread? = null
    @Volatile private var tap: Pointer? = null
    @Volatile private var tapLoop: Pointer? = null
    @Volatile private var tapCleanupComplete = true
    @Volatile private var lifecycleRegistered = false
    @Volatile private var lifecycleStarted = false
    @Volatile private var lifecycleCleanupComplete = true
    @Volatile private var consumerOwner: Pointer? = null
    @Volatile private var consumerStatus = -1
    @Volatile private var consumerCleanupComplete = true
    @Volatile private var consumerStartOutcome = MacConsumerStartOutcome.NOT_STARTED
    @Volatile private var failure: String? = null
    @Volatile private var secure: MacSecureInputSample? = null
    @Volatile private var secureSamples = 0L
    @Volatile private var secureEnabledSamples = 0L
    @Volatile private var secureTransitions = 0L
    @Volatile private var counterSampleMaximumMs = 0L
    @Volatile private var nonCoalescedMotion = 0L
    @Volatile private var coalescedMotion = 0L
    @Volatile private var hidBaseline: Map<Int, Long>? = null
    // The native side calls these until it is stopped, so they are held here until the next start.
    private var tapCallback: CoreGraphics.TapCallback? = null
    private var lifecycleCallback: MacBridge.LifecycleClockCallback? = null
    private var consumerCallback: MacBridge.ConsumerCallback? = null
    private var consumerFailureCallback: MacBridge.ConsumerFailureCallback? = null

    /** The current registration generation; 0 before the first start. */
    fun registration(): Long = generation.get()

    @Synchronized
    override fun setEnabled(enabled: Boolean) {
        if (!enabled) stop() else if (!this.enabled.get()) start()
    }

    override fun poll(processedAt: TimePoint): ReducerInput {
        if (!enabled.get()) return ReducerInput(processedAt)
        producer.drain(processedAt).forEach(output::offer)
        return output.poll(processedAt)
    }

    /** What the probe counts: the activity of one poll, merged into one summary. */
    fun probeSummary(now: TimePoint): DesktopActivitySummary {
        val summaries = poll(now).events.mapNotNull { (it.payload as? EventPayload.DesktopActivity)?.summary }
        return DesktopActivitySummary(
            summaries.flatMap { it.presses },
            summaries.flatMap { it.motionSegments },
            summaries.flatMap { it.holdSegments },
            summaries.all { it.complete },
        )
    }

    override fun boundaryState(): DesktopBoundaryState =
        if (generation.get() == 0L) DesktopBoundaryState() else
            producer.assembler.boundary.copy(uncertainty = output.lastPollBoundary.uncertainty)

    fun status(): MacObservationStatus {
        val registration = generation.get()
        val tapEnabled = tapEnabled()
        val listen = nativeAnswer { graphics.CGPreflightListenEventAccess() != 0.toByte() } ?: false
        if (registration == 0L) return MacObservationStatus(listen, tapEnabled, lifecycleRegistered)
        val protocol = synchronized(producer) { producer.protocol }
        val decision = admission.snapshot(registration)
        val hid = hidBaseline?.let { base ->
            consumerWitness().hidCounters.mapValues { (type, count) -> count - base.getValue(type) and UINT32_MASK }
        }
        return synchronized(producer) {
            MacObservationStatus(
                inputPermission = listen,
                tapEnabled = tapEnabled,
                lifecycleRegistered = lifecycleRegistered,
                completenessVerified = decision is MacAdmission.Accepted && failure == null && tapEnabled &&
                    lifecycleRegistered && protocol.candidateCuts > 0,
                candidateFrontiers = protocol.candidateCuts,
                maximumCallbackLagMs = protocol.maximumLagMs,
                observedPhysicalPresses = protocol.physicalPressesObserved,
                observedCallbacks = protocol.callbacksObserved,
                protocolFailure = failure,
                counterDiagnostics = protocol.counterDiagnostics,
                hidCounterDeltas = hid.orEmpty(),
                counterSamples = protocol.counterSamples,
                matchingCounterSamples = protocol.matchingCounterSamples,
                counterSampleMaximumMs = counterSampleMaximumMs,
                nonCoalescedMotionCallbacks = nonCoalescedMotion,
                coalescedMotionCallbacks = coalescedMotion,
                secureInput = secure,
                consumerElementCount = consumerStatus.coerceAtLeast(0),
                consumerRegistered = consumerRegistered(),
                consumerDiagnostics = synchronized(consumerLock) { consumerCounts },
                secureSamples = secureSamples,
                secureEnabledSamples = secureEnabledSamples,
                secureTransitions = secureTransitions,
                consumerFailure = latch.snapshot(),
                consumerStartOutcome = consumerStartOutcome,
                productionAdmission = decision,
            )
        }
    }

    private fun start() {
        val registration = generation.incrementAndGet()
        synchronized(producer) { producer.reset(registration) }
        qualification.reset(registration)
        output.reset(registration)
        latch.reset(registration)
        failure = null
        secure = null
        hidBaseline = null
        synchronized(consumerLock) {
            consumerHeld.clear()
            HID_TYPES.forEach { hidCounts[it] = 0L }
            consumerCounts = MacConsumerDiagnostics()
        }
        enabled.set(true)
        startLifecycle(registration)
        nativeAnswer { bridge.eb_secure_input_reset(registration) }
        startConsumer(registration)
        // The tap is in place, or known to be missing, before the first heartbeat samples it.
        val ready = CountDownLatch(1)
        tapThread = Thread({ runTap(registration, ready) }, "eye-break-mac-raw-tap").apply {
            isDaemon = true
            start()
        }
        ready.await(TAP_START_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        heartbeat = Thread({ runHeartbeat(registration) }, "eye-break-mac-raw-heartbeat").apply {
            isDaemon = true
            start()
        }
    }

    private fun startLifecycle(registration: Long) {
        val callback = MacBridge.LifecycleClockCallback { kind, before, awake, after ->
            if (enabled.get() && generation.get() == registration) {
                diagnostics?.invoke(MacDiagnosticRecord.Lifecycle(kind, registration, before, awake, after))
                if (kind == LIFECYCLE_REGISTERED) {
                    lifecycleRegistered = true
                } else synchronized(producer) {
                    val sample = DesktopClockSample(clock.at(before), awake, clock.at(after), 1L)
                    producer.lifecycle(kind, sample, registration, lifecycleSequence.incrementAndGet())
                }
            }
        }
        lifecycleCallback = callback
        lifecycleRegistered = false
        lifecycleStarted = true
        lifecycleCleanupComplete = false
        try {
            bridge.eb_lifecycle_start_clock(callback)
        } catch (_: Exception) {
            invalidate("lifecycle_registration_failed")
        } catch (_: LinkageError) {
            invalidate("lifecycle_bridge_unavailable")
        }
    }

    private fun startConsumer(registration: Long) {
        val callback = MacBridge.ConsumerCallback { kind, token, _ -> consumerEvent(registration, kind, token) }
        val failed = MacBridge.ConsumerFailureCallback { stage, category, at, owner ->
            latch.accept(stage, category, at, owner)?.let { diagnostics?.invoke(MacDiagnosticRecord.ConsumerFailure(it)) }
        }
        consumerCallback = callback
        consumerFailureCallback = failed
        consumerStatus = -1
        val owner = try {
            bridge.eb_consumer_start_diagnostic(callback, failed, registration)
                .also { consumerStartOutcome = if (it == null) MacConsumerStartOutcome.START_RETURNED_NULL else MacConsumerStartOutcome.STARTED }
        } catch (_: Exception) {
            null.also { consumerStartOutcome = MacConsumerStartOutcome.BRIDGE_UNAVAILABLE }
        } catch (_: LinkageError) {
            null.also { consumerStartOutcome = MacConsumerStartOutcome.BRIDGE_UNAVAILABLE }
        }
        consumerOwner = owner
        consumerCleanupComplete = owner == null
        // A consumer that never started is its registration's first failure, at the stage it failed.
        if (owner == null) failed.invoke(
            MacConsumerFailureStage.valueOf(consumerStartOutcome.name).wire,
            MacConsumerIoCategory.UNKNOWN.wire,
            clock.now().monotonicMs,
            registration,
        )
    }

    /**
     * Kind 0 is an element already down when the consumer opened; any other kind is the event type
     * the HID value stands for (key down, key up, modifier change), which is what the counters
     * compared with the tap count.
     */
    private fun consumerEvent(registration: Long, kind: Int, token: Long) = synchronized(consumerLock) {
        if (!enabled.get() || generation.get() != registration) return@synchronized
        val counts = consumerCounts
        val next = when {
            kind == CONSUMER_INITIAL -> counts.copy(initialHeld = counts.initialHeld + 1).also { consumerHeld += token }
            kind !in HID_TYPES -> counts
            kind == KEY_DOWN || (kind == FLAGS_CHANGED && token !in consumerHeld) ->
                if (consumerHeld.add(token)) counts.copy(presses = counts.presses + 1).also { hidCount(kind) }
                else counts.copy(repeats = counts.repeats + 1)
            consumerHeld.remove(token) -> counts.copy(releases = counts.releases + 1).also { hidCount(kind) }
            else -> counts.copy(unmatched = counts.unmatched + 1).also { hidCount(kind) }
        }
        consumerCounts = next.copy(maximumHeld = maxOf(next.maximumHeld, consumerHeld.size))
    }

    private fun hidCount(type: Int) {
        hidCounts[type] = (hidCounts.getValue(type) + 1) and UINT32_MASK
    }

    private fun consumerRegistered(): Boolean =
        consumerOwner != null && latch.snapshot() == null && consumerStatus >= 0

    private fun consumerWitness(): MacInputWitness = synchronized(consumerLock) {
        MacInputWitness(secure, consumerRegistered(), consumerStatus.coerceAtLeast(0), consumerHeld.size, hidCounts.toMap())
    }

    private fun runTap(registration: Long, ready: CountDownLatch) {
        val callback = tapCallback(registration)
        tapCallback = callback
        var port: Pointer? = null
        var loopSource: Pointer? = null
        try {
            val mode = runLoopMode()
            port = graphics.CGEventTapCreate(SESSION_TAP, HEAD_INSERT, LISTEN_ONLY, TAP_MASK, callback, null)
            loopSource = port?.let { foundation.CFMachPortCreateRunLoopSource(null, it, 0) }
            if (port != null && loopSource != null) {
                val loop = foundation.CFRunLoopGetCurrent()
                tapCleanupComplete = false
                foundation.CFRunLoopAddSource(loop, loopSource, mode)
                graphics.CGEventTapEnable(port, 1)
                tap = port
                tapLoop = loop
                ready.countDown()
                while (enabled.get() && generation.get() == registration) {
                    if (foundation.CFRunLoopRunInMode(mode, RUN_LOOP_SECONDS, 0) == RUN_LOOP_FINISHED) break
                }
                // Taken out of the status reads before it is disabled and released.
                synchronized(tapLock) { tap = null }
                graphics.CGEventTapEnable(port, 0)
                foundation.CFRunLoopRemoveSource(loop, loopSource, mode)
            }
        } catch (_: Exception) {
            invalidate("tap_registration_failed")
        } catch (_: LinkageError) {
            invalidate("tap_api_unavailable")
        } finally {
            // A thread outliving its stop leaves the next registration's tap alone.
            synchronized(tapLock) { if (tap == port) tap = null }
            if (generation.get() == registration) tapLoop = null
            ready.countDown()
            tapCleanupComplete = nativeAnswer {
                port?.let(foundation::CFMachPortInvalidate)
                loopSource?.let(foundation::CFRelease)
                port?.let(foundation::CFRelease)
                true
            } ?: false
            Reference.reachabilityFence(callback)
        }
    }

    private fun tapCallback(registration: Long) = object : CoreGraphics.TapCallback {
        // Only the tap thread touches this, so each registration starts its own.
        private val motionCounters = HashMap<Int, Long>()

        override fun invoke(proxy: Pointer?, type: Int, event: Pointer?, context: Pointer?): Pointer? {
            try {
                tapped(type, event)
            } catch (_: Exception) {
                invalidate("native_callback_failed")
            } catch (_: LinkageError) {
                invalidate("native_callback_failed")
            }
            // A listen-only tap cannot change the event; it is handed back as it came.
            return event
        }

        private fun tapped(type: Int, event: Pointer?) {
            if (!enabled.get() || generation.get() != registration) return
            if (type == TAP_DISABLED_BY_TIMEOUT || type == TAP_DISABLED_BY_USER_INPUT) return invalidate("tap_disabled")
            if (event == null) return
            val receivedAt = clock.now()
            val uptimeMs = graphics.CGEventGetTimestamp(event) / 1_000_000L
            val key = graphics.CGEventGetIntegerValueField(event, KEYCODE_FIELD)
            val button = BUTTON_TOKEN + graphics.CGEventGetIntegerValueField(event, BUTTON_FIELD)
            var token = 0L
            var repeat = false
            val kind = when (type) {
                KEY_DOWN -> CapturedKind.PRESS.also {
                    token = key
                    repeat = graphics.CGEventGetIntegerValueField(event, AUTOREPEAT_FIELD) != 0L
                }
                KEY_UP -> CapturedKind.RELEASE.also { token = key }
                // A modifier is down while its own flag is set; an unknown key only counts as activity.
                FLAGS_CHANGED -> MODIFIER_FLAGS[key]?.let { flag ->
                    token = key
                    if (graphics.CGEventGetFlags(event) and flag != 0L) CapturedKind.PRESS else CapturedKind.RELEASE
                } ?: CapturedKind.MOTION
                in BUTTON_DOWN -> CapturedKind.PRESS.also { token = button }
                in BUTTON_UP -> CapturedKind.RELEASE.also { token = button }
                else -> CapturedKind.MOTION.also { if (type in POINTER_MOTION) countMotion(type) }
            }
            synchronized(producer) {
                producer.capture(type, kind, uptimeMs, receivedAt, sequence.incrementAndGet(), token, repeat, registration)
            }
        }

        // A motion callback is coalesced when the event system counted more than one event of its
        // type since the previous callback of that type.
        private fun countMotion(type: Int) {
            val counter = graphics.CGEventSourceCounterForEventType(COMBINED_SESSION_STATE, type).toLong() and UINT32_MASK
            val previous = motionCounters.put(type, counter)
            if (previous != null && (counter - previous and UINT32_MASK) > 1) coalescedMotion++ else nonCoalescedMotion++
        }
    }

    private fun runHeartbeat(registration: Long) {
        val gate = MacInputStartupGate(clock.now().monotonicMs)
        try {
            while (enabled.get() && generation.get() == registration) {
                Thread.sleep(SAMPLE_INTERVAL_MS)
                try {
                    sample(registration, gate)
                } catch (_: Exception) {
                    invalidate("raw_sample_failed")
                } catch (_: LinkageError) {
                    invalidate("raw_api_unavailable")
                }
            }
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }

    private fun sample(registration: Long, gate: MacInputStartupGate) {
        val started = clock.now().monotonicMs
        val counters = TAP_TYPES.associateWith {
            graphics.CGEventSourceCounterForEventType(COMBINED_SESSION_STATE, it).toLong() and UINT32_MASK
        }
        val held = (0 until KEY_CODES).count { graphics.CGEventSourceKeyState(COMBINED_SESSION_STATE, it) != 0.toByte() } +
            (0 until BUTTONS).count { graphics.CGEventSourceButtonState(COMBINED_SESSION_STATE, it) != 0.toByte() }
        counterSampleMaximumMs = maxOf(counterSampleMaximumMs, clock.now().monotonicMs - started)
        consumerStatus = consumerOwner?.let { nativeAnswer { bridge.eb_consumer_status(it) } } ?: -1
        val secureSample = sampleSecure(registration)
        val before = clock.now()
        val awakeMs = bridge.eb_uptime_ns() / 1_000_000L
        val after = clock.now()
        val consumerPending = consumerOwner != null && latch.snapshot() == null && consumerStatus < 0
        if (gate.shouldWait(after.monotonicMs, secureSample?.state !in 0..1, consumerPending, !lifecycleRegistered)) return
        val clockSample = DesktopClockSample(before, awakeMs, after, 1L)
        val witness = consumerWitness()
        val raw = DesktopRawSnapshot(tapEnabled(), lifecycleRegistered, held, counters)
        val batch = producer.sample(clockSample, raw, witness)
        if (hidBaseline == null && !producer.protocol.needsBaseline) hidBaseline = witness.hidCounters
        val reason = batch.failure ?: batch.input.failure
        if (reason != null && failure == null) {
            failure = reason
            diagnostics?.invoke(MacDiagnosticRecord.Loss(after.monotonicMs, MacDiagnosticLoss.from(reason)))
        }
        diagnostics?.invoke(
            MacDiagnosticRecord.Sample(
                MacDiagnosticMode.RAW_ONLY,
                after.monotonicMs,
                registration,
                batch.input.before?.monotonicMs,
                batch.lifecycleBefore?.monotonicMs,
                status(),
                producer.diagnosticSnapshot(awakeMs),
                clockSample,
                producer.assembler.sleep.phase.name,
                producer.assembler.sleep.segment,
            ),
        )
    }

    private fun sampleSecure(registration: Long): MacSecureInputSample? = nativeAnswer {
        val before = LongByReference()
        val after = LongByReference()
        val state = bridge.eb_secure_input_sample(registration, before, after)
        MacSecureInputSample(registration, state, before.value, after.value)
    }.also { sample ->
        val previous = secure
        if (sample != null) {
            secureSamples++
            if (sample.state == 1) secureEnabledSamples++
            if (previous != null && previous.state in 0..1 && sample.state in 0..1 && previous.state != sample.state) secureTransitions++
        }
        secure = sample
    }

    private fun tapEnabled(): Boolean = synchronized(tapLock) {
        tap?.let { nativeAnswer { graphics.CGEventTapIsEnabled(it) != 0.toByte() } } ?: false
    }

    private fun invalidate(reason: String) = synchronized(producer) { producer.invalidate(reason) }

    @Synchronized
    private fun stop() {
        if (!enabled.getAndSet(false)) return
        output.revokeProduction(generation.get())
        heartbeat?.let {
            it.interrupt()
            it.join(STOP_TIMEOUT_MS)
        }
        tapLoop?.let { loop -> nativeAnswer { foundation.CFRunLoopStop(loop) } }
        tapThread?.join(STOP_TIMEOUT_MS)
        consumerOwner?.let { owner ->
            consumerOwner = null
            consumerCleanupComplete = nativeAnswer { bridge.eb_consumer_stop(owner) } != null
        }
        if (lifecycleStarted) {
            lifecycleStarted = false
            lifecycleCleanupComplete = nativeAnswer { bridge.eb_lifecycle_stop() } != null
        }
        lifecycleRegistered = false
        synchronized(producer) { producer.stop() }
    }

    @Synchronized
    override fun close() = stop()

    /** True once both threads have ended and the tap, the consumer and the lifecycle observer are released. */
    fun cleanupComplete(): Boolean = heartbeat?.isAlive != true && tapThread?.isAlive != true && tapCleanupComplete &&
        consumerOwner == null && consumerCleanupComplete && !lifecycleStarted && lifecycleCleanupComplete

    private companion object {
        const val SAMPLE_INTERVAL_MS = 100L
        const val STOP_TIMEOUT_MS = 1_000L
        const val TAP_START_TIMEOUT_MS = 1_000L
        const val RUN_LOOP_SECONDS = 0.25
        const val RUN_LOOP_FINISHED = 1
        const val LIFECYCLE_REGISTERED = 0
        const val CONSUMER_INITIAL = 0
        // kCGSessionEventTap, kCGHeadInsertEventTap and kCGEventTapOptionListenOnly.
        const val SESSION_TAP = 1
        const val HEAD_INSERT = 0
        const val LISTEN_ONLY = 1
        const val COMBINED_SESSION_STATE = 0
        // kCGEventTapDisabledByTimeout and kCGEventTapDisabledByUserInput, as signed 32-bit values.
        const val TAP_DISABLED_BY_TIMEOUT = -2
        const val TAP_DISABLED_BY_USER_INPUT = -1
        const val BUTTON_FIELD = 3
        const val AUTOREPEAT_FIELD = 8
        const val KEYCODE_FIELD = 9
        const val KEY_DOWN = 10
        const val KEY_UP = 11
        const val FLAGS_CHANGED = 12
        const val KEY_CODES = 128
        const val BUTTONS = 32
        // Buttons are paired apart from key codes.
        const val BUTTON_TOKEN = 0x1_0000L
        const val UINT32_MASK = 0xffff_ffffL
        val HID_TYPES = setOf(KEY_DOWN, KEY_UP, FLAGS_CHANGED)
        val BUTTON_DOWN = setOf(1, 3, 25)
        val BUTTON_UP = setOf(2, 4, 26)
        val POINTER_MOTION = setOf(5, 6, 7, 27)
        // The event types the tap listens to, which are also the counters compared with it.
        val TAP_TYPES = listOf(1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 22, 25, 26, 27)
        val TAP_MASK = TAP_TYPES.fold(0L) { mask, type -> mask or (1L shl type) }
        // Each modifier key's device-dependent flag, and the caps lock and fn flags.
        val MODIFIER_FLAGS = mapOf(
            59L to 0x1L, 56L to 0x2L, 60L to 0x4L, 55L to 0x8L, 54L to 0x10L, 58L to 0x20L, 61L to 0x40L,
            62L to 0x2000L, 57L to 0x1_0000L, 63L to 0x80_0000L,
        )
    }
}
