/*
 * Builds the macOS adapter that the host controller drives. The owner thread polls source and
 * posts through the notifier, and it asks the two access controllers, which share one consent
 * permit, for status and prompts. The sources, the notifier and the notification controller all
 * read one MacClock built on the bridge. When a diagnostic scenario is set, startDiagnostics opens
 * a session, and transitions, posts, samples and raw records then reach it through record until
 * endDiagnostics finishes it. close stops the sources first, then ends diagnostics and releases
 * the access controllers, and cleanupComplete reports whether every part has finished.
 */
package dev.evrelix.desktop.runtime

import com.sun.jna.Pointer
import dev.evrelix.core.AppState
import dev.evrelix.core.EventPayload
import dev.evrelix.core.Phase
import dev.evrelix.core.PostOutcome
import dev.evrelix.core.PostRequest
import dev.evrelix.core.ReducerInput
import dev.evrelix.core.SourceKind
import dev.evrelix.core.TimePoint
import dev.evrelix.desktop.platform.DesktopCandidateSource
import dev.evrelix.desktop.platform.DesktopClockSample
import dev.evrelix.desktop.platform.PostAcceptance
import dev.evrelix.desktop.platform.macos.CoreFoundation
import dev.evrelix.desktop.platform.macos.CoreGraphics
import dev.evrelix.desktop.platform.macos.MacActivitySource
import dev.evrelix.desktop.platform.macos.MacAdmission
import dev.evrelix.desktop.platform.macos.MacBridge
import dev.evrelix.desktop.platform.macos.MacClock
import dev.evrelix.desktop.platform.macos.MacConsentPermit
import dev.evrelix.desktop.platform.macos.MacCounterActivitySource
import dev.evrelix.desktop.platform.macos.MacDiagnosticAccess
import dev.evrelix.desktop.platform.macos.MacDiagnosticCleanup
import dev.evrelix.desktop.platform.macos.MacDiagnosticEnd
import dev.evrelix.desktop.platform.macos.MacDiagnosticLoss
import dev.evrelix.desktop.platform.macos.MacDiagnosticMode
import dev.evrelix.desktop.platform.macos.MacDiagnosticPost
import dev.evrelix.desktop.platform.macos.MacDiagnosticRecord
import dev.evrelix.desktop.platform.macos.MacDiagnosticScenario
import dev.evrelix.desktop.platform.macos.MacDiagnosticSession
import dev.evrelix.desktop.platform.macos.MacInputAccessController
import dev.evrelix.desktop.platform.macos.MacNotificationAccessController
import dev.evrelix.desktop.platform.macos.MacNotifier
import dev.evrelix.desktop.platform.macos.MacObservationStatus
import dev.evrelix.desktop.platform.macos.MacProducerDiagnostics
import dev.evrelix.desktop.platform.macos.diagnosticPhase
import dev.evrelix.desktop.platform.macos.nativeAnswer
import dev.evrelix.desktop.storage.AtomicJsonStateStore
import java.io.OutputStream
import java.nio.file.Path
import kotlinx.coroutines.runBlocking

/**
 * The macOS adapter: event-counter activity, notifications through the native bridge, and the
 * input and notification access controllers. The launch configuration's storage directory and
 * notification identifier mapping come in as [storageDirectory] and [nativeNotificationId].
 *
 * A diagnostic [scenario] of a test profile writes the GUI diagnostic records to
 * [diagnosticOutput]. CYCLE runs the real break cycle on the counter source and samples it as
 * unqualified production; every other scenario captures raw input with MacActivitySource, which
 * is then the source the engine polls, refused for production. Only that raw source needs Core
 * Foundation, so [foundation] and the run-loop mode of its event tap, [runLoopMode], are loaded
 * only for a raw scenario.
 */
internal class MacDesktopPlatform(
    override val storageDirectory: Path,
    nativeNotificationId: (String) -> String = { it },
    private val bridge: MacBridge = MacBridge.load(),
    private val graphics: CoreGraphics = CoreGraphics.load(),
    foundation: () -> CoreFoundation = { CoreFoundation.load() },
    runLoopMode: () -> Pointer = { CoreFoundation.defaultMode() },
    private val testProfileId: String? = null,
    private val scenario: MacDiagnosticScenario? = null,
    private val diagnosticOutput: OutputStream = System.out,
) : DesktopPlatformAdapter {
    /** The adapter over the default live-state directory, ~/Library/Application Support/EvreLix/LiveState. */
    constructor(
        bridge: MacBridge = MacBridge.load(),
        graphics: CoreGraphics = CoreGraphics.load(),
        foundation: () -> CoreFoundation = { CoreFoundation.load() },
    ) : this(requireNotNull(desktopStorageDirectory()), bridge = bridge, graphics = graphics, foundation = foundation)

    /**
     * The adapter for one launch: its storage directory, notification identifiers mapped through
     * its test profile, and the profile's diagnostic scenario. requireNotNull refuses a
     * configuration without a directory, as on Windows.
     */
    constructor(
        configuration: DesktopLaunchConfiguration,
        bridge: MacBridge = MacBridge.load(),
        graphics: CoreGraphics = CoreGraphics.load(),
        foundation: () -> CoreFoundation = { CoreFoundation.load() },
        runLoopMode: () -> Pointer = { CoreFoundation.defaultMode() },
        diagnosticOutput: OutputStream = System.out,
    ) : this(
        requireNotNull(configuration.storageDirectory),
        configuration::nativeNotificationId,
        bridge,
        graphics,
        foundation,
        runLoopMode,
        configuration.testProfileId,
        configuration.diagnosticScenario,
        diagnosticOutput,
    )

    // No scenario means no diagnostics. CYCLE samples the production counter source, and every
    // other scenario is raw only.
    private val mode = when (scenario) {
        null -> null
        MacDiagnosticScenario.CYCLE -> MacDiagnosticMode.PRODUCTION_UNQUALIFIED
        else -> MacDiagnosticMode.RAW_ONLY
    }
    // Volatile because startDiagnostics sets it and endDiagnostics clears it, while record reads
    // it from the poll and post paths.
    @Volatile private var session: MacDiagnosticSession? = null

    // Declared first: the sources, the notifier and the controllers below share this one clock.
    override val clock = MacClock(bridge)
    /** The production source; a raw scenario leaves it idle. */
    val counter = MacCounterActivitySource(bridge, clock, graphics)
    // Core Foundation and the run-loop mode are loaded only here, and the raw source sends its own
    // records through record.
    private val raw = if (mode == MacDiagnosticMode.RAW_ONLY) MacActivitySource(bridge, clock, graphics, foundation(), runLoopMode, ::record) else null
    // In the cycle scenario each poll of the counter source is also a diagnostic sample.
    override val source: DesktopCandidateSource = raw ?: if (mode == null) counter else object : DesktopCandidateSource by counter {
        // Only poll is replaced. The by clause delegates every other member to counter, so status,
        // enabling and boundaries come from counter.
        override fun poll(processedAt: TimePoint): ReducerInput = sampled(processedAt)
    }
    override val notifier = MacNotifier(bridge, clock, nativeNotificationId)
    // Both controllers hold the same permit, so an input prompt and a notification prompt are
    // never shown at the same time.
    private val consent = MacConsentPermit()
    // Each read pairs the Core Graphics listen preflight with the bridge's consumer access answer,
    // taken fresh.
    private val inputAccess = MacInputAccessController(
        bridge,
        readAccess = { (graphics.CGPreflightListenEventAccess() != 0.toByte()) to bridge.eb_consumer_access() },
        consent = consent,
    )
    // Gets its times in milliseconds from the shared clock.
    private val notificationAccess = MacNotificationAccessController(bridge, { clock.now().monotonicMs }, consent)

    // Listen access as Core Graphics reports it without prompting; null when it cannot answer.
    override fun inputAvailable(): Boolean? = nativeAnswer { graphics.CGPreflightListenEventAccess() != 0.toByte() }

    // With a raw source present, its status decides; otherwise the counter's status does.
    override fun observationVerified(): Boolean = raw?.status()?.completenessVerified ?: counter.status().completenessVerified
    // The explicit test keeps a null failure from the raw source as null, rather than falling back
    // to the counter's failure.
    override fun sourceFailure(): String? = if (raw != null) raw.status().protocolFailure else counter.status().failure
    override suspend fun notificationPermission(): Boolean? = notifier.permissionGranted()
    override suspend fun sendTestNotification(): DesktopNotificationTestResult = notifier.sendTestNotification()

    /**
     * Marks the store's directory as excluded from backups, then reads the mark back: 1 is
     * excluded, 0 is not, anything else (or a bridge that cannot answer) is unknown.
     */
    override fun verifyBackupExclusion(store: AtomicJsonStateStore): Boolean? = nativeAnswer {
        val path = store.directory.toAbsolutePath().toString()
        // Its return value is not used; only the read that follows decides the answer.
        bridge.eb_exclude_live_directory_from_backup(path)
        when (bridge.eb_live_directory_backup_exclusion(path)) {
            1 -> true
            0 -> false
            else -> null
        }
    }

    // The notifier reads engine state through this provider.
    override fun attachStateProvider(provider: () -> AppState) = notifier.attachState(provider)

    override fun inputAccessStatus(): DesktopInputAccessStatus = inputAccess.snapshot()

    // The controller has one GUI eligibility for both kinds of access, so both controllers follow it.
    override fun setInputAccessGuiEligible(eligible: Boolean) {
        inputAccess.setGuiEligible(eligible)
        notificationAccess.setGuiEligible(eligible)
    }

    // Withdraws any input prompt still waiting.
    override fun cancelInputAccessPending() = inputAccess.cancelPending()

    override suspend fun requestInputAccess(
        automatic: Boolean,
        automaticAllowed: Boolean,
        enabled: Boolean,
        stillEligible: () -> Boolean,
    ): DesktopInputAccessStatus = inputAccess.request(automatic, automaticAllowed, enabled, stillEligible)

    override fun notificationAccessStatus(): DesktopNotificationAccessStatus = notificationAccess.snapshot()
    override suspend fun refreshNotificationAccess(): DesktopNotificationAccessStatus = notificationAccess.refresh()

    override suspend fun requestNotificationAccess(
        enabled: Boolean,
        allowed: Boolean,
        stillEligible: () -> Boolean,
    ): DesktopNotificationAccessStatus = notificationAccess.request(enabled, allowed, stillEligible)

    /**
     * Opens the diagnostic run of the scenario and writes its Context, Permissions and
     * Registration records; everything else follows them. The owner registers on its own
     * threads, so an enabled one is given a moment to settle first.
     */
    override fun startDiagnostics(enabledIntent: Boolean) {
        // Without a scenario there is nothing to record.
        val scenario = scenario ?: return
        // A run opens only once until it ends.
        if (session != null) return
        val settle = System.nanoTime() + REGISTRATION_SETTLE_NS
        // With enabledIntent set, it sleeps in 20 ms steps until registration settles or 2 s pass.
        // When disabled, it opens at once.
        while (enabledIntent && !registrationSettled() && System.nanoTime() < settle) Thread.sleep(20)
        val opened = MacDiagnosticSession(scenario, { clock.now().monotonicMs }, diagnosticOutput)
        // The bridge answers 1 for granted and 0 for denied; anything else, or no answer, is
        // unknown.
        val hid = nativeAnswer { bridge.eb_consumer_access() }.let {
            when (it) {
                1 -> MacDiagnosticAccess.GRANTED
                0 -> MacDiagnosticAccess.DENIED
                else -> MacDiagnosticAccess.UNKNOWN
            }
        }
        // Read once, and used by both the Context record and the counter's Registration record.
        val listen = inputAvailable()
        // A bridge that cannot report its context flags gives -1, and a missing test profile id
        // gives an empty string.
        opened.emit(
            MacDiagnosticRecord.Context(
                ProcessHandle.current().pid(),
                System.currentTimeMillis(),
                clock.now().monotonicMs,
                nativeAnswer { bridge.eb_application_context_flags() } ?: -1,
                nativeAnswer { bridge.eb_bundle_id() } == "dev.evrelix.app",
                System.getProperty("os.version"),
                System.getProperty("os.arch"),
                testProfileId.orEmpty(),
                access(listen),
                hid,
            ),
        )
        // runBlocking is needed because this method does not suspend; it holds the calling thread
        // until the notifier answers.
        opened.emit(MacDiagnosticRecord.Permissions(clock.now().monotonicMs, access(runBlocking { notifier.permissionGranted() })))
        // One timestamp serves whichever Registration record is built.
        val at = clock.now().monotonicMs
        opened.emit(
            raw?.status()?.let {
                MacDiagnosticRecord.Registration(
                    at, raw.registration(), it.inputPermission, it.tapEnabled, it.lifecycleRegistered,
                    it.consumerRegistered, it.consumerElementCount, hid,
                )
            } ?: counter.status().let {
                MacDiagnosticRecord.Registration(
                    at, (it.productionAdmission as? MacAdmission.Accepted)?.generation ?: 0L, listen == true, false,
                    it.lifecycleRegistered, false, 0, hid,
                )
            },
        )
        // Published only after the three opening records, so records sent through record before
        // this point are dropped and cannot come before Context.
        session = opened
    }

    // A raw source has settled once its tap is enabled, lifecycle is registered, and its consumer
    // has either registered or failed. The counter source needs only lifecycle registration.
    private fun registrationSettled(): Boolean = raw?.status()?.let {
        it.tapEnabled && it.lifecycleRegistered && (it.consumerRegistered || it.consumerFailure != null)
    } ?: counter.status().lifecycleRegistered

    // Closing the host takes the owner down first, so the cleanup record can tell that it stopped.
    override fun cancelDiagnostics(reason: MacDiagnosticEnd) {
        // With no open run, the call does nothing.
        if (session == null) return
        // Other reasons leave the sources running, so the production counter can keep observing.
        if (reason == MacDiagnosticEnd.HOST_CLOSE) {
            raw?.close()
            counter.close()
        }
        endDiagnostics(reason)
    }

    /**
     * Ends the run with the Cleanup record; a reason the session already ended with (deadline,
     * saturation, output failure) stays its reason.
     */
    @Synchronized
    private fun endDiagnostics(reason: MacDiagnosticEnd) {
        // Synchronized and cleared before finishing, so only one caller finishes a given run.
        val ending = session ?: return
        session = null
        val cleanup = when {
            // When a raw source exists, only its cleanup decides; otherwise the counter's does.
            raw?.cleanupComplete() ?: counter.cleanupComplete() -> MacDiagnosticCleanup.OWNER_STOPPED
            // A counter that is still enabled after a non-close ending is kept for production, not
            // counted as incomplete.
            raw == null && counter.status().enabled -> MacDiagnosticCleanup.OWNER_RETAINED_FOR_PRODUCTION
            else -> MacDiagnosticCleanup.INCOMPLETE
        }
        ending.finish(reason, cleanup)
        // Waits at most 500 ms for the session's writer to drain.
        ending.awaitWriter(WRITER_WAIT_MS)
    }

    // Transitions arriving with no open run are not recorded.
    override fun diagnosticTransition(before: AppState, after: AppState, at: TimePoint) {
        if (session == null) return
        // The time the new phase began in the engine's terms; one from an earlier run's clock is left out.
        val logical = when (val phase = after.phase) {
            is Phase.Working -> phase.startedAt
            is Phase.Reminder -> phase.startedAt
            is Phase.RestDone -> phase.result.at
            is Phase.Paused -> phase.since
            else -> null
        }
        // Progress deltas are after minus before: a total that goes from 4 to 5 records 1. attempt
        // is set only for a Reminder.
        record(
            MacDiagnosticRecord.CoreTransition(
                at.monotonicMs,
                diagnosticPhase(after.phase),
                diagnosticPhase(before.phase),
                after.active,
                after.saved,
                (after.phase as? Phase.Reminder)?.attempt,
                after.lastResult?.outcome,
                logical?.takeIf { it.epoch == at.epoch }?.monotonicMs,
                at.monotonicMs,
                after.progress.total,
                after.progress.streak,
                after.progress.badges,
                after.progress.total - before.progress.total,
                after.progress.streak - before.progress.streak,
                after.progress.badges - before.progress.badges,
            ),
        )
    }

    // The acceptance window may be absent, and a posted time exists only for a Posted outcome.
    override fun diagnosticPost(request: PostRequest, outcome: PostOutcome, acceptance: PostAcceptance?) = record(
        MacDiagnosticRecord.PostBracket(
            clock.now().monotonicMs,
            request.token.cycle,
            request.token.attempt,
            request.kind,
            when (outcome) {
                is PostOutcome.Posted -> MacDiagnosticPost.POSTED
                PostOutcome.NotPostedConfirmed -> MacDiagnosticPost.NOT_POSTED
                PostOutcome.Uncertain -> MacDiagnosticPost.UNCERTAIN
            },
            acceptance?.earliest?.monotonicMs,
            acceptance?.latest?.monotonicMs,
            (outcome as? PostOutcome.Posted)?.at?.monotonicMs,
        ),
    )

    // With no open run, the record is dropped.
    private fun record(record: MacDiagnosticRecord) {
        session?.emit(record)
    }

    /**
     * Polls the counter source and records the poll as a sample, and a loss with the failure the
     * source had before the poll restarted it.
     */
    private fun sampled(processedAt: TimePoint): ReducerInput {
        val failure = counter.status().failure
        val input = counter.poll(processedAt)
        // With no open run, the poll passes straight through without records.
        if (session == null) return input
        // A Loss record is written only when this poll reported ObservationLost.
        if (input.events.any { it.payload is EventPayload.ObservationLost }) {
            record(MacDiagnosticRecord.Loss(processedAt.monotonicMs, MacDiagnosticLoss.from(failure.orEmpty())))
        }
        // Status is read again after the poll, because the poll may have changed it.
        val status = counter.status()
        // The uptime read is bracketed by two clock reads, so the sample shows the clock window
        // around it.
        val before = clock.now()
        // Nanoseconds become whole milliseconds: 5_000_000_000 ns gives 5000 ms.
        val awakeMs = bridge.eb_uptime_ns() / 1_000_000L
        val after = clock.now()
        record(
            MacDiagnosticRecord.Sample(
                MacDiagnosticMode.PRODUCTION_UNQUALIFIED,
                processedAt.monotonicMs,
                (status.productionAdmission as? MacAdmission.Accepted)?.generation ?: 0L,
                input.evidence.firstOrNull { it.source == SourceKind.INPUT }?.at?.monotonicMs,
                input.evidence.firstOrNull { it.source == SourceKind.LIFECYCLE }?.at?.monotonicMs,
                // The counter source has no tap and no consumer; what it knows is carried over.
                MacObservationStatus(
                    inputPermission = inputAvailable() == true,
                    tapEnabled = false,
                    lifecycleRegistered = status.lifecycleRegistered,
                    completenessVerified = status.completenessVerified,
                    candidateFrontiers = status.candidateFrontiers,
                    protocolFailure = status.failure,
                    productionAdmission = status.productionAdmission,
                ),
                MacProducerDiagnostics(),
                DesktopClockSample(before, awakeMs, after, 1L),
                // Its sleep phase is its own; healthy means awake.
                if (status.healthy) "AWAKE" else "UNKNOWN",
                0L,
            ),
        )
        // Sampling records only; the engine receives exactly the input the counter produced.
        return input
    }

    private fun access(granted: Boolean?): MacDiagnosticAccess = when (granted) {
        true -> MacDiagnosticAccess.GRANTED
        false -> MacDiagnosticAccess.DENIED
        null -> MacDiagnosticAccess.UNKNOWN
    }

    // A missing raw source counts as complete through the != false test. The && chain stops asking
    // at the first part that reports incomplete.
    override fun cleanupComplete(): Boolean = raw?.cleanupComplete() != false && counter.cleanupComplete() &&
        notifier.cleanupComplete() &&
        inputAccess.cleanupComplete() &&
        notificationAccess.cleanupComplete()

    /**
     * Stops the sources and ends a diagnostic run, then ends GUI eligibility and cancels a pending
     * access prompt so its callback returns; each step runs even when an earlier one throws.
     */
    override fun close() = try {
        // The counter is closed even when closing the raw source throws.
        try {
            raw?.close()
        } finally {
            counter.close()
        }
        // Makes the try expression Unit, matching close's return type.
        Unit
    } finally {
        // The ending steps run even if closing the sources threw.
        try {
            endDiagnostics(MacDiagnosticEnd.HOST_CLOSE)
            notificationAccess.close()
            inputAccess.setGuiEligible(false)
        } finally {
            // Runs last and in every case, so a pending prompt's callback can return.
            inputAccess.cancelPending()
        }
    }

    private companion object {
        /**
         * The longest wait for an enabled owner to finish registering before diagnostics open.
         */
        const val REGISTRATION_SETTLE_NS = 2_000_000_000L
        /**
         * The longest wait for the diagnostic writer when a run ends.
         */
        const val WRITER_WAIT_MS = 500L
    }
}
