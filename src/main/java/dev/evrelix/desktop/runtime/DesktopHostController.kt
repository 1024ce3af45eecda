/*
 * Runs the desktop helper's owner. Construction starts a coroutine on one daemon thread, and that
 * coroutine creates the platform adapter, opens the store and the engine session, and then
 * alternates between queued messages and 250 ms polls. Commands and access requests from any
 * thread become Message values in one unlimited channel, and results of launched work come back
 * through the same channel. The UI reads everything through three state flows, while close and
 * exit wait on deferreds that the owner completes. Shutdown keeps a fixed order: end the loop,
 * close the adapter, close the store, complete the close result, answer queued exits, then shut
 * the thread.
 */
package dev.evrelix.desktop.runtime

import dev.evrelix.core.AppState
import dev.evrelix.core.Clock
import dev.evrelix.core.EffectExecutor
import dev.evrelix.core.EngineEvent
import dev.evrelix.core.EngineSession
import dev.evrelix.core.EventPayload
import dev.evrelix.core.Phase
import dev.evrelix.core.ReducerInput
import dev.evrelix.core.StoreLoad
import dev.evrelix.core.TimePoint
import dev.evrelix.core.TimingSettings
import dev.evrelix.core.UnavailableReason
import dev.evrelix.desktop.platform.DesktopBoundaryState
import dev.evrelix.desktop.platform.DesktopCandidateSource
import dev.evrelix.desktop.platform.macos.MacDiagnosticEnd
import dev.evrelix.desktop.storage.AtomicJsonStateStore
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Owns one platform adapter, its store and the engine session on a single owner thread. The window
 * talks to it only through [messages] and reads what it publishes: [startup], [status] and [state].
 */
class DesktopHostController(
    private val configuration: DesktopLaunchConfiguration,
    private val createPlatform: (DesktopLaunchConfiguration) -> DesktopPlatformAdapter? = ::createDesktopPlatform,
) : AutoCloseable {
    /** What the owner thread is asked to do; the results of the access and test requests come back the same way. */
    sealed interface Message {
        data class Input(val input: ReducerInput) : Message
        /**
         * Completed with whether the exit left the helper saved as off.
         */
        data class Exit(val saved: CompletableDeferred<Boolean>) : Message
        /**
         * automatic marks the request queued on gaining eligibility; the epoch lets a stale result
         * be dropped.
         */
        data class RequestInputAccess(val automatic: Boolean, val cancellationEpoch: Long) : Message
        /**
         * Replaces the published input access only while its epoch is still the current one.
         */
        data class InputAccessResult(val status: DesktopInputAccessStatus?, val cancellationEpoch: Long) : Message
        data class RequestNotificationAccess(val cancellationEpoch: Long) : Message
        data class NotificationAccessResult(val status: DesktopNotificationAccessStatus?, val cancellationEpoch: Long) : Message
        data object RefreshNotificationAccess : Message
        data object RequestNotificationTest : Message
        data class NotificationTestResult(val result: DesktopNotificationTestResult) : Message
        data class GuiEligible(val eligible: Boolean) : Message
        /**
         * Carries no data; it only wakes a select that may be waiting, after close has set
         * stopRequested.
         */
        data object Stop : Message
    }

    /**
     * With unlimited capacity, trySend from any thread does not suspend or drop for lack of room.
     * Only the owner thread receives: the loop, and answerStopped at shutdown.
     */
    internal val messages = Channel<Message>(Channel.UNLIMITED)

    /** Senders read the time and queue their message under this lock, so inputs queue in time order. */
    internal val ingress = Any()
    /**
     * Set only by close. The loop tests it before each select.
     */
    internal val stopRequested = AtomicBoolean(false)
    /**
     * The last eligibility the GUI reported. It is swapped atomically, so repeated reports of the
     * same value are ignored.
     */
    internal val inputGuiEligible = AtomicBoolean(false)
    /**
     * The cancellation epoch. It is bumped each time GUI eligibility is lost, so the owner drops
     * any access result tagged with an older epoch.
     */
    internal val accessRequestEpoch = AtomicLong(0)
    /**
     * Both are constants here. Because automaticInputRequests is true, every gain of eligibility
     * queues an automatic input request.
     */
    internal val automaticInputRequests = true
    internal val notificationRequestsAllowed = true

    /**
     * Stays Pending until run publishes Failed, Stopped or Ready.
     */
    private val startupState = MutableStateFlow<DesktopStartupResult>(DesktopStartupResult.Pending)
    private val statusState = MutableStateFlow(DesktopRuntimeStatus())
    private val engineState = MutableStateFlow(AppState())
    val startup: StateFlow<DesktopStartupResult> get() = startupState
    val status: StateFlow<DesktopRuntimeStatus> get() = statusState
    val state: StateFlow<AppState> get() = engineState

    /**
     * Numbers event ids across all caller threads: the first event is desktop-1, the next is
     * desktop-2.
     */
    private val eventSequence = AtomicLong()
    /**
     * Completed once, in run's finally block; close, exit and awaitClosed wait on it.
     */
    private val closed = CompletableDeferred<DesktopCloseResult>()
    /**
     * Volatile because the owner thread swaps in the platform clock while other threads read it
     * through now(). Times taken before that swap carry an epoch of their own.
     */
    @Volatile private var clock: Clock = Clock { TimePoint("unstarted", System.nanoTime() / 1_000_000, System.currentTimeMillis()) }
    /**
     * One daemon thread runs every owner step and every launched request, so the engine, store and
     * adapter are used from a single thread. Being a daemon, it does not keep the JVM alive.
     */
    private val dispatcher = Executors.newSingleThreadExecutor { Thread(it, "eye-break-owner").apply { isDaemon = true } }
        .asCoroutineDispatcher()
    /**
     * The SupervisorJob keeps a failing launched request from cancelling the owner loop or its
     * siblings.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)

    init {
        // Construction alone begins startup; callers watch startup for the outcome.
        scope.launch { run() }
    }

    fun now(): TimePoint = clock.now()

    fun event(at: TimePoint, payload: EventPayload): EngineEvent =
        EngineEvent("desktop-${eventSequence.incrementAndGet()}", at, payload)

    fun enable() = command(EventPayload.Enable)
    fun disable() = command(EventPayload.Disable)
    fun pause() = command(EventPayload.Pause)
    fun resume() = command(EventPayload.Resume)
    fun recover() = command(EventPayload.Recover)
    fun saveSettings(settings: TimingSettings) = command(EventPayload.SaveSettings(settings))

    /**
     * Each command carries one event stamped with the time it was queued. For commands, accept
     * replaces that time with one from the gate.
     */
    private fun command(payload: EventPayload) {
        synchronized(ingress) {
            val at = now()
            // The send result is ignored, since an unlimited channel refuses only once it is
            // closed.
            messages.trySend(Message.Input(ReducerInput(at, listOf(event(at, payload)))))
        }
    }

    /** Losing eligibility cancels any request still waiting; gaining it may start the automatic input request. */
    fun setInputAccessGuiEligible(eligible: Boolean) {
        // getAndSet returns the previous value, so a report equal to it changes nothing and sends
        // nothing.
        if (inputGuiEligible.getAndSet(eligible) == eligible) return
        // Example: at epoch 3, a loss makes it 4, so a request queued at 3 is still answered but
        // its result is dropped. A later gain reuses 4.
        val epoch = if (eligible) accessRequestEpoch.get() else accessRequestEpoch.incrementAndGet()
        messages.trySend(Message.GuiEligible(eligible))
        // GuiEligible is queued first, so the platform is already eligible when the request
        // reaches it.
        if (eligible && automaticInputRequests) messages.trySend(Message.RequestInputAccess(true, epoch))
    }

    fun refreshNotificationAccess() {
        messages.trySend(Message.RefreshNotificationAccess)
    }

    fun requestNotificationAccess() {
        // Carries the epoch that is current at the time of the call.
        messages.trySend(Message.RequestNotificationAccess(accessRequestEpoch.get()))
    }

    fun requestNotificationTest() {
        // The pending flag is set at once on the caller's thread, before the owner sees the
        // message; only a NotificationTestResult clears it.
        statusState.update { it.copy(notificationTestPending = true) }
        messages.trySend(Message.RequestNotificationTest)
    }

    /** True only once the helper is saved as off; there is nothing to save when startup never got that far. */
    suspend fun exit(): Boolean {
        // Once the owner has ended, there is nothing left to save.
        if (closed.isCompleted) return true
        val saved = CompletableDeferred<Boolean>()
        messages.trySend(Message.Exit(saved))
        // If the owner does not answer within 10 s, the result is whether it has ended meanwhile.
        // An Exit still queued at shutdown is answered true by answerStopped.
        return withTimeoutOrNull(EXIT_TIMEOUT_MS) { saved.await() } ?: closed.isCompleted
    }

    /** Stops the owner and waits a bounded time for its cleanup. */
    override fun close() {
        // The flag ends the loop; the message only wakes a select that may be waiting up to 250
        // ms.
        stopRequested.set(true)
        messages.trySend(Message.Stop)
        // Blocks the caller for up to 10 s and returns whether or not cleanup finished;
        // awaitClosed reports that outcome.
        runBlocking { withTimeoutOrNull(EXIT_TIMEOUT_MS) { closed.await() } }
    }

    suspend fun awaitClosed(): DesktopCloseResult = closed.await()

    private suspend fun run() {
        // Declared outside the try, so the finally block can close whatever was created.
        var platform: DesktopPlatformAdapter? = null
        var store: AtomicJsonStateStore? = null
        try {
            // There are three outcomes. An exception or a LinkageError, such as a native library
            // that fails to link, means the adapter could not be created. Null means there is no
            // adapter for this OS. Each of these returns through the finally block.
            platform = try {
                createPlatform(configuration)
            } catch (exception: Exception) {
                fail(DesktopStartupFailure.ADAPTER_UNAVAILABLE, exception.toString())
                return
            } catch (error: LinkageError) {
                fail(DesktopStartupFailure.ADAPTER_UNAVAILABLE, error.toString())
                return
            } ?: run {
                fail(DesktopStartupFailure.UNSUPPORTED_PLATFORM, "Поддерживаются только macOS и Windows x64.")
                return
            }
            // From here on, now() and every command stamp use the platform clock.
            clock = platform.clock
            store = AtomicJsonStateStore.open(platform.storageDirectory)
            val scheduler = DesktopDeadlineScheduler()
            val preserveCounterSourceForRecovery = AtomicBoolean()
            val executor = RunOwnerExecutor(
                scheduler,
                preserveCounterSourceForRecovery,
                platform.source,
                platform.notifier,
                platform,
                this,
                platform.clock,
            )
            // A null session means open has already published Failed or Stopped.
            val session = open(store, executor) ?: return
            // Returns only after close has set stopRequested.
            Owner(platform, store, session, scheduler).loop()
        } finally {
            // Cleanup counts as complete when there was no platform, false when closing throws,
            // and otherwise whatever the adapter reports. The store is closed in every case.
            val cleaned = try {
                platform?.close()
                platform?.cleanupComplete() ?: true
            } catch (_: Exception) {
                false
            } finally {
                store?.close()
            }
            // Completed before queued exits are answered, so an exit that timed out can still see
            // the controller as closed.
            closed.complete(if (cleaned) DesktopCloseResult.CLOSED else DesktopCloseResult.CLEANUP_INCOMPLETE)
            answerStopped()
            // Shuts down the owner thread's executor, which is why this comes last.
            dispatcher.close()
        }
    }

    /** Loads the saved state and turns every outcome into the startup result; null when startup ends here. */
    private suspend fun open(store: AtomicJsonStateStore, executor: EffectExecutor): EngineSession? {
        // Only a login launch treats a duplicate owner or a saved-off state quietly, as Stopped
        // rather than Failed.
        val login = configuration.launchReason == DesktopLaunchReason.DESKTOP_LOGIN
        val session = when (val loaded = store.load()) {
            is StoreLoad.Loaded -> EngineSession(store, executor, loaded.snapshot)
            // A directory this start did not create should hold the state: it was lost.
            StoreLoad.Missing -> if (!store.createdDirectory) {
                return fail(DesktopStartupFailure.MISSING_STATE, "Сохранённое состояние помощника пропало.")
            } else {
                // On a first start, a fresh session is enabled at once. If it is still Off
                // afterwards, startup fails with the session's failure text.
                EngineSession(store, executor).also {
                    if (it.accept(ReducerInput(now(), listOf(event(now(), EventPayload.Enable)))).phase == Phase.Off) {
                        return fail(DesktopStartupFailure.STORAGE_FAILURE, it.failure.orEmpty())
                    }
                }
            }
            is StoreLoad.Blocked -> return when (loaded.reason) {
                "writer_already_active" -> if (login) stop(DesktopStopReason.DUPLICATE_LOGIN) else {
                    // Reached only when the launch was not a login.
                    fail(DesktopStartupFailure.DUPLICATE_OWNER, "Помощник уже запущен.")
                }
                "unsupported_schema" -> fail(DesktopStartupFailure.UNSUPPORTED_SCHEMA, "Состояние записано более новой версией.")
                "corrupt_state" -> fail(DesktopStartupFailure.STATE_CORRUPT, "Сохранённое состояние повреждено.")
                else -> fail(DesktopStartupFailure.STATE_UNREADABLE, loaded.reason)
            }
        }
        // A helper saved as Off stays off at login, so the launch stops instead of running.
        if (login && session.state.phase == Phase.Off) return stop(DesktopStopReason.SAVED_OFF_LOGIN)
        return session
    }

    /**
     * Nothing? has null as its only value, so return fail(...) fits any function that returns a
     * nullable type, such as open.
     */
    private fun fail(reason: DesktopStartupFailure, message: String): Nothing? {
        startupState.value = DesktopStartupResult.Failed(reason, message)
        return null
    }

    private fun stop(reason: DesktopStopReason): Nothing? {
        startupState.value = DesktopStartupResult.Stopped(reason)
        return null
    }

    /** Requests still queued after the owner ends are answered so that no caller waits for them. */
    private fun answerStopped() {
        // Drains without suspending. Only Exit carries a waiter; every other message is dropped.
        while (true) {
            val message = messages.tryReceive().getOrNull() ?: break
            if (message is Message.Exit) message.saved.complete(true)
        }
    }

    /**
     * Exists only once startup has a platform, a store and a session. All its methods run on the
     * owner thread.
     */
    private inner class Owner(
        private val platform: DesktopPlatformAdapter,
        private val store: AtomicJsonStateStore,
        private val session: EngineSession,
        private val scheduler: DesktopDeadlineScheduler,
    ) {
        /**
         * Applies every input to the session and picks the times for commands.
         */
        private val gate = DesktopPostGate()

        @OptIn(ExperimentalCoroutinesApi::class)
        suspend fun loop() {
            // Gives the notifier a view of the current engine state.
            platform.attachStateProvider { session.state }
            // The source runs only while the loaded phase is an observing one.
            val observing = session.state.phase.observing
            platform.source.setEnabled(observing)
            platform.startDiagnostics(observing)
            // The state and a full status are published before Ready, so a window that opens on
            // Ready already sees them.
            engineState.value = session.state
            refreshStatus(permission = true)
            startupState.value = DesktopStartupResult.Ready(
                session.state.phase != Phase.Off,
                startupPresentation(configuration.launchReason),
            )
            while (!stopRequested.get()) {
                // A null result means 250 ms passed without any message, and that is the poll
                // tick.
                val message = select {
                    messages.onReceive(receivedValue)
                    onTimeout(POLL_INTERVAL_MS, receivedValueOrNull)
                }
                handle(message)
            }
            // Reached only after close. It records the end before run's finally block closes the
            // adapter.
            platform.cancelDiagnostics(MacDiagnosticEnd.HOST_CLOSE)
        }

        private suspend fun handle(message: Message?) {
            // Read before the message is handled, so launched access requests see the enabled
            // state as it was at dispatch.
            val enabled = session.state.phase != Phase.Off
            when (message) {
                null -> {
                    // Polled input and due deadlines share one time from the platform clock, and
                    // they are not restamped as commands.
                    val now = platform.clock.now()
                    val polled = platform.source.poll(now)
                    val deadlines = scheduler.due(now).map { event(now, EventPayload.DeadlineReached(it)) }
                    accept(polled.copy(events = polled.events + deadlines), false)
                }
                is Message.Input -> accept(message.input, true)
                is Message.Exit -> {
                    accept(ReducerInput(now(), listOf(event(now(), EventPayload.ExplicitExit))), true)
                    // True only when the exit reached Off and the session holds no failure.
                    message.saved.complete(session.state.phase == Phase.Off && session.failure == null)
                }
                is Message.GuiEligible -> {
                    platform.setInputAccessGuiEligible(message.eligible)
                    // Losing eligibility also withdraws a pending input prompt.
                    if (!message.eligible) platform.cancelInputAccessPending()
                }
                is Message.RequestInputAccess -> scope.launch { answerInputAccessRequest(platform, message, enabled) }
                is Message.RequestNotificationAccess ->
                    scope.launch { answerNotificationAccessRequest(platform, enabled, message) }
                // Like the access requests and the test, this runs as its own coroutine on the
                // owner thread. The loop keeps handling messages while the platform call suspends.
                Message.RefreshNotificationAccess -> scope.launch {
                    val access = platform.refreshNotificationAccess()
                    statusState.update { it.copy(notificationAccess = access) }
                }
                Message.RequestNotificationTest -> scope.launch { sendNotificationTest(platform) }
                is Message.InputAccessResult -> if (message.cancellationEpoch == accessRequestEpoch.get()) {
                    statusState.update { it.copy(inputAccess = message.status) }
                }
                is Message.NotificationAccessResult -> refreshStatus(permission = true)
                is Message.NotificationTestResult -> statusState.update {
                    it.copy(notificationTestPending = false, notificationTestResult = message.result)
                }
                Message.Stop -> {}
            }
            // After every message or tick, a cheap refresh reuses the last permission and backup
            // answers.
            refreshStatus(permission = false)
        }

        /** Commands are stamped so that none sorts before an observation loss that was just recorded. */
        private suspend fun accept(input: ReducerInput, command: Boolean) {
            // A command gets its time from the gate, and every event in it takes that same time;
            // polled input keeps its own.
            val stamped = if (!command) input else gate.commandAt(input.processedAt, platform.clock.now()).let { at ->
                input.copy(processedAt = at, events = input.events.map { it.copy(time = at) })
            }
            // A source that is not a candidate source gives default boundaries.
            val boundary = (platform.source as? DesktopCandidateSource)?.boundaryState() ?: DesktopBoundaryState()
            val before = session.state
            val after = gate.accept(session, stamped, boundary = boundary)
            // An equal state publishes nothing and records nothing.
            if (after != before) {
                engineState.value = after
                // A transition is a new phase, cycle, setting or count; fresh evidence or activity alone is none.
                if (after.phase::class != before.phase::class || after.cycle != before.cycle ||
                    after.saved != before.saved || after.progress != before.progress
                ) platform.diagnosticTransition(before, after, stamped.processedAt)
                // Order matters: an exit that also reaches Off is recorded as EXIT, not OFF. A
                // phase that is equal by value ends nothing.
                when {
                    after.phase == before.phase -> {}
                    stamped.events.any { it.payload == EventPayload.ExplicitExit } -> platform.cancelDiagnostics(MacDiagnosticEnd.EXIT)
                    after.phase == Phase.Off -> platform.cancelDiagnostics(MacDiagnosticEnd.OFF)
                    after.phase is Phase.Paused -> platform.cancelDiagnostics(MacDiagnosticEnd.PAUSE)
                }
            }
        }

        private suspend fun refreshStatus(permission: Boolean) {
            // The platform is asked about notification permission and backup exclusion only on a
            // full refresh; otherwise the last published answers are kept.
            val notificationPermission = if (permission) platform.notificationPermission() else status.value.notificationPermission
            val backup = if (permission) platform.verifyBackupExclusion(store) else status.value.backupExclusionVerified
            // If the platform returns null for either access status, the last published status is
            // kept.
            statusState.update {
                it.copy(
                    initialized = true,
                    inputPermission = platform.inputAvailable(),
                    observationVerified = platform.observationVerified(),
                    notificationPermission = notificationPermission,
                    backupExclusionVerified = backup,
                    failure = session.failure,
                    inputAccess = platform.inputAccessStatus() ?: it.inputAccess,
                    notificationAccess = platform.notificationAccessStatus() ?: it.notificationAccess,
                    notificationRecoveryAvailable =
                        session.state.phase == Phase.Unavailable(UnavailableReason.NOTIFICATION_UNCERTAIN),
                    sourceFailure = platform.sourceFailure(),
                )
            }
        }
    }

    private companion object {
        /**
         * The longest wait for a message before the source and deadlines are polled.
         */
        const val POLL_INTERVAL_MS = 250L
        /**
         * Bounds both exit and close.
         */
        const val EXIT_TIMEOUT_MS = 10_000L
    }
}
