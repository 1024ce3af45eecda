package dev.evrelix.desktop.platform.windows

import com.sun.jna.Memory
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.LongByReference
import dev.evrelix.core.EventPayload
import dev.evrelix.core.ReducerInput
import dev.evrelix.core.TimePoint
import dev.evrelix.desktop.platform.DesktopAutoRecoveringCandidateSource
import dev.evrelix.desktop.platform.DesktopBoundaryState
import dev.evrelix.desktop.platform.DesktopCandidateBatch
import dev.evrelix.desktop.platform.DesktopCandidateOutput
import dev.evrelix.desktop.platform.DesktopClockSample
import dev.evrelix.desktop.platform.DesktopInputCandidate
import dev.evrelix.desktop.platform.DesktopQualification
import dev.evrelix.desktop.platform.DesktopRawSnapshot
import dev.evrelix.desktop.platform.DesktopSleepPhase
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Observes keyboard and mouse through raw input, and suspend, resume and session changes, on a
 * message-only window that runs on its own thread, and hands them to the shared observation
 * protocol. Each registration is one generation with its own window; a loss ends it and the next
 * poll starts a new one.
 */
internal class WindowsActivitySource(
    private val clock: WindowsClock,
    private val kernel: WindowsKernel32 = WindowsKernel32.load(),
    private val user: WindowsUser32 = WindowsUser32.load(),
    private val wts: WindowsWts = WindowsWts.load(),
) : DesktopAutoRecoveringCandidateSource, AutoCloseable {
    private val enabled = AtomicBoolean(false)
    private val generation = AtomicLong()
    private val restartPending = AtomicBoolean(false)
    // Raw input delivers every event with its message time, so the protocol's own checks qualify it.
    private val output = DesktopCandidateOutput(DesktopQualification.CONTROLLED_FIXTURE, "windows-raw")
    private val owners = CopyOnWriteArrayList<Owner>()
    @Volatile private var owner: Owner? = null
    @Volatile private var nativeCleanupSucceeded = true
    @Volatile private var status = WindowsObservationStatus()

    fun status(): WindowsObservationStatus = status

    @Synchronized
    override fun setEnabled(enabled: Boolean) {
        if (!enabled) {
            stop()
            return
        }
        // Enabling an enabled source keeps its generation.
        if (this.enabled.getAndSet(true)) return
        start()
    }

    override fun poll(processedAt: TimePoint): ReducerInput {
        // Read before draining: the window thread offers its failure batch before it sets the flag,
        // so a restart seen here always comes with its loss in this poll.
        val restart = restartPending.get()
        val result = output.poll(processedAt)
        if (!restart) return result
        val loss = result.events.firstOrNull { it.payload is EventPayload.ObservationLost }
        restartAfterLoss()
        // The loss names no generation, because the restart has just replaced the one it came from.
        return if (loss != null) ReducerInput(processedAt, listOf(loss.copy(generation = null))) else result
    }

    override fun boundaryState(): DesktopBoundaryState =
        owner?.producer?.assembler?.boundary?.copy(uncertainty = output.lastPollBoundary.uncertainty)
            ?: DesktopBoundaryState()

    @Synchronized
    override fun close() = stop()

    /** True once every window thread has ended and each native unregistration succeeded. */
    fun cleanupComplete(): Boolean =
        owners.all { !it.thread.isAlive && it.window == null } && nativeCleanupSucceeded

    private fun start() {
        // A new generation turns batches of earlier registrations into no-ops at the output.
        val registration = generation.incrementAndGet()
        restartPending.set(false)
        output.reset(registration)
        owners.removeIf { !it.thread.isAlive }
        owner = Owner(registration).also { owners += it; it.thread.start() }
    }

    @Synchronized
    private fun restartAfterLoss() {
        if (!enabled.get() || !restartPending.get()) return
        stopOwner()
        start()
    }

    private fun stop() {
        enabled.set(false)
        output.revokeProduction(generation.get())
        restartPending.set(false)
        stopOwner()
        status = status.copy(registered = false, lifecycleRegistered = false, completenessVerified = false)
    }

    private fun stopOwner() {
        val current = owner ?: return
        current.closed = true
        current.window?.let { user.PostMessageW(it, WM_CLOSE, 0L, 0L) }
        // Joined before a new registration starts, so its unregistration cannot undo the next one.
        current.thread.join(1_000)
        owner = null
    }

    /** One registration generation: its window, its thread and its producer. */
    private inner class Owner(val registration: Long) {
        val producer = WindowsCandidateProducer(clock.now().epoch).apply { reset(registration) }
        @Volatile var window: Pointer? = null
        @Volatile var closed = false
        private val className = WString("EvreLixInput-${UUID.randomUUID()}")
        private var inputRequested = false
        private var sessionRegistered = false
        private var power: Pointer? = null
        private var lifecycleSequence = 0L
        private var failed = false

        /**
         * Kept in a field so the JNA callback is not collected while the window class uses it.
         */
        private val procedure = WindowProcedure { handle, message, wParam, lParam ->
            when (message) {
                WM_INPUT -> {
                    capture(lParam)
                    // DefWindowProc frees the raw input the message carried.
                    user.DefWindowProcW(handle, message, wParam, lParam)
                }
                WM_TIMER -> { heartbeat(); 0L }
                WM_POWERBROADCAST -> {
                    // A resume the user started brings PBT_APMRESUMESUSPEND after the automatic one;
                    // the sleep protocol takes one wake per sleep.
                    when (wParam.toInt()) {
                        PBT_APMSUSPEND -> lifecycle(1)
                        PBT_APMRESUMEAUTOMATIC -> lifecycle(2)
                    }
                    1L
                }
                // Any session change (lock, unlock, logon, remote) is a loss to the sleep protocol.
                WM_WTSSESSION_CHANGE -> { lifecycle(SESSION_KIND + wParam.toInt()); 0L }
                WM_CLOSE -> { user.PostQuitMessage(0); 0L }
                else -> user.DefWindowProcW(handle, message, wParam, lParam)
            }
        }

        val thread = Thread(::run, "eye-break-windows-input").apply { isDaemon = true }

        private fun run() {
            val instance = kernel.GetModuleHandleW(null)
            val windowClass = WindowClass().apply {
                size = size()
                procedure = this@Owner.procedure
                this.instance = instance
                this.className = this@Owner.className
            }
            var classRegistered = false
            try {
                classRegistered = user.RegisterClassExW(windowClass) != 0.toShort()
                if (!classRegistered) return fail("input_window_class_failed")
                val handle = user.CreateWindowExW(0, className, WString("EvreLix input"), 0, 0, 0, 0, 0, HWND_MESSAGE, null, instance, null)
                    ?: return fail("input_window_failed")
                window = handle
                inputRequested = user.RegisterRawInputDevices(devices(handle, RIDEV_INPUTSINK), 2, DEVICE_BYTES) != 0
                sessionRegistered = wts.WTSRegisterSessionNotification(handle, NOTIFY_FOR_THIS_SESSION) != 0
                // A message-only window gets no broadcasts, so power changes must be asked for.
                power = user.RegisterSuspendResumeNotification(handle, DEVICE_NOTIFY_WINDOW_HANDLE)
                // Without heartbeats no registration failure could be reported, so that one is reported here.
                if (user.SetTimer(handle, HEARTBEAT_TIMER, HEARTBEAT_MS, null) == 0L) return fail("heartbeat_timer_failed")
                val message = WindowsMessage()
                // GetMessageW returns 0 on WM_QUIT and -1 on error; both end the loop.
                while (!closed && user.GetMessageW(message, null, 0, 0) > 0) {
                    user.TranslateMessage(message)
                    user.DispatchMessageW(message)
                }
            } finally {
                window?.let { handle ->
                    user.KillTimer(handle, HEARTBEAT_TIMER)
                    if (inputRequested && user.RegisterRawInputDevices(devices(null, RIDEV_REMOVE), 2, DEVICE_BYTES) == 0) nativeCleanupSucceeded = false
                    if (sessionRegistered && wts.WTSUnRegisterSessionNotification(handle) == 0) nativeCleanupSucceeded = false
                    power?.let { if (user.UnregisterSuspendResumeNotification(it) == 0) nativeCleanupSucceeded = false }
                    // window is cleared only after a successful destroy, so cleanupComplete stays false otherwise.
                    if (user.DestroyWindow(handle) != 0) window = null else nativeCleanupSucceeded = false
                }
                if (classRegistered && user.UnregisterClassW(className, instance) == 0) nativeCleanupSucceeded = false
            }
        }

        private fun capture(lParam: Long) {
            if (failed) return
            val input = Pointer.createConstant(lParam)
            val size = IntByReference()
            if (user.GetRawInputData(input, RID_INPUT, null, size, HEADER_BYTES) != 0 || size.value <= 0) {
                producer.invalidate("raw_input_read_failed"); return
            }
            val buffer = Memory(size.value.toLong())
            val read = user.GetRawInputData(input, RID_INPUT, buffer, size, HEADER_BYTES)
            if (read <= 0) { producer.invalidate("raw_input_read_failed"); return }
            producer.capture(buffer.getByteArray(0, read), clock.messageAt(user.GetMessageTime()), clock.now())
        }

        private fun lifecycle(kind: Int) {
            if (!failed) producer.lifecycle(kind, clockSample(), sequence = ++lifecycleSequence)
        }

        private fun heartbeat() {
            if (failed) return
            val handle = window ?: return
            val raw = DesktopRawSnapshot(
                inputRegistered = inputRegistered(handle),
                lifecycleRegistered = sessionRegistered && power != null,
                nativeHeldInputs = (1..MAX_VIRTUAL_KEY).count { user.GetAsyncKeyState(it) < 0 },
                // The high word holds the kinds still waiting in the queue.
                rawQueueFlags = (user.GetQueueStatus(QS_RAWINPUT) ushr 16) and QS_RAWINPUT,
            )
            producer.sample(clockSample(), raw)
            val batches = producer.drain(clock.now())
            val failure = batches.firstNotNullOfOrNull { it.failure ?: it.input.failure }
            batches.forEach(output::offer)
            val protocol = producer.protocol
            val sleep = producer.assembler.sleep
            status = WindowsObservationStatus(
                registered = raw.inputRegistered,
                lifecycleRegistered = raw.lifecycleRegistered,
                completenessVerified = failure == null && raw.inputRegistered && raw.lifecycleRegistered &&
                    protocol.candidateFrontiers > 0 && sleep.phase == DesktopSleepPhase.AWAKE,
                observedPackets = protocol.observedPackets,
                candidateFrontiers = protocol.candidateFrontiers,
                maximumMessageLagMs = protocol.maximumLagMs,
                failure = failure,
            )
            if (failure != null) failed()
        }

        /** Reports a failure that no heartbeat will carry, as a failure-only batch. */
        private fun fail(reason: String) {
            output.offer(DesktopCandidateBatch(registration, clock.now().epoch, 0, DesktopInputCandidate(failure = reason), null, failure = reason))
            status = status.copy(failure = reason, completenessVerified = false)
            failed()
        }

        private fun failed() {
            failed = true
            // Set only after the batch is offered, and only for the current generation; poll restarts.
            if (registration == generation.get()) restartPending.set(true)
        }

        private fun clockSample(): DesktopClockSample {
            val before = clock.now()
            val awake = LongByReference()
            // QueryUnbiasedInterruptTime counts 100 ns units of awake time; -1 marks a failed read.
            val awakeMs = if (kernel.QueryUnbiasedInterruptTime(awake) != 0) awake.value / 10_000 else -1
            return DesktopClockSample(before, awakeMs, clock.now(), TICK_PRECISION_MS)
        }

        /** Both usages must still be registered to this window in the background. */
        private fun inputRegistered(handle: Pointer): Boolean {
            val count = IntByReference()
            if (user.GetRegisteredRawInputDevices(null, count, DEVICE_BYTES) != 0 || count.value <= 0) return false
            val devices = Memory(count.value.toLong() * DEVICE_BYTES)
            val listed = user.GetRegisteredRawInputDevices(devices, count, DEVICE_BYTES)
            return (0 until listed.coerceAtLeast(0)).count { index ->
                val offset = index.toLong() * DEVICE_BYTES
                devices.getShort(offset).toInt() == 1 && devices.getShort(offset + 2).toInt() in setOf(MOUSE_USAGE, KEYBOARD_USAGE) &&
                    devices.getInt(offset + 4) and RIDEV_INPUTSINK != 0 &&
                    Pointer.nativeValue(devices.getPointer(offset + 8)) == Pointer.nativeValue(handle)
            } == 2
        }
    }

    /** Two RAWINPUTDEVICE records (usage page 1): the mouse and the keyboard. */
    private fun devices(target: Pointer?, flags: Int): Memory = Memory(2L * DEVICE_BYTES).apply {
        clear()
        listOf(MOUSE_USAGE, KEYBOARD_USAGE).forEachIndexed { index, usage ->
            val offset = index.toLong() * DEVICE_BYTES
            setShort(offset, 1); setShort(offset + 2, usage.toShort()); setInt(offset + 4, flags); setPointer(offset + 8, target)
        }
    }

    private companion object {
        // The Long overload: the Int one would zero-extend -3 to 0xFFFFFFFD instead of the 64-bit HWND.
        val HWND_MESSAGE: Pointer = Pointer.createConstant(-3L)
        const val WM_CLOSE = 0x0010
        const val WM_TIMER = 0x0113
        const val WM_INPUT = 0x00FF
        const val WM_POWERBROADCAST = 0x0218
        const val WM_WTSSESSION_CHANGE = 0x02B1
        const val PBT_APMSUSPEND = 0x4
        const val PBT_APMRESUMEAUTOMATIC = 0x12
        // Session reasons start at 1, so they are moved clear of the sleep protocol's 1 and 2.
        const val SESSION_KIND = 0x100
        const val RID_INPUT = 0x10000003
        const val HEADER_BYTES = 24
        const val DEVICE_BYTES = 16
        const val MOUSE_USAGE = 2
        const val KEYBOARD_USAGE = 6
        const val RIDEV_REMOVE = 0x1
        const val RIDEV_INPUTSINK = 0x100
        const val QS_RAWINPUT = 0x0400
        const val NOTIFY_FOR_THIS_SESSION = 0
        const val DEVICE_NOTIFY_WINDOW_HANDLE = 0
        const val HEARTBEAT_TIMER = 1L
        // Well under the protocol's 500 ms heartbeat limit.
        const val HEARTBEAT_MS = 100
        const val MAX_VIRTUAL_KEY = 0xFE
        // GetTickCount64 and the interrupt time advance with the system timer, about every 15.6 ms.
        const val TICK_PRECISION_MS = 16L
    }
}
