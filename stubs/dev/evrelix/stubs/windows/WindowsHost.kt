// Stand-in for the Windows host (kernel32, user32, shell32, wtsapi32), used where Windows is not.
package dev.evrelix.stubs.windows

import dev.evrelix.desktop.platform.windows.WindowProcedure
import dev.evrelix.desktop.platform.windows.WindowsKernel32
import dev.evrelix.desktop.platform.windows.WindowsShell32
import dev.evrelix.desktop.platform.windows.WindowsUser32
import dev.evrelix.desktop.platform.windows.WindowsWts
import java.io.PrintStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Stands in for the Windows host under WindowsKernel32, WindowsUser32, WindowsShell32 and
 * WindowsWts (kernel32, user32, shell32 and wtsapi32), so the Windows platform code runs on a
 * machine without Windows. It holds one process's window classes, windows, per-thread message
 * queues and timers, the tick count and the unbiased interrupt time, raw keyboard and mouse input,
 * suspend and resume, session changes and the notification area, which prints each balloon.
 *
 * Input comes in through [key], [keyDown], [keyUp], [click], [buttonDown], [buttonUp], [move],
 * [suspend], [resume], [sleep], [stall], [lock] and [unlock]; [balloons] and [visibleBalloon]
 * tell what the notification area showed.
 */
internal class WindowsHost(out: PrintStream = System.out) {
    /** One balloon of the notification area. */
    data class Balloon(val title: String, val body: String)

    val lock = ReentrantLock()
    private val changed = lock.newCondition()
    private val started = System.nanoTime()
    @Volatile private var sleptMs = 0L
    private var suspended = false
    private var suspendedAt: Long? = null
    private var asleepNanos = 0L
    private var stalledUntil = started
    private var nextHandle = 0x10010L
    private var nextRawHandle = 0x20000L
    private val queues = HashMap<Thread, HostMessageQueue>()
    private val held = HashSet<Int>()

    val classes = HashMap<String, WindowProcedure>()
    val windows = HashMap<Long, HostWindow>()
    /** Raw input registrations of the process: usage page and usage to flags and target window. */
    val rawTargets = LinkedHashMap<Int, Pair<Int, Long>>()
    val rawRecords = HashMap<Long, ByteArray>()
    val sessionWindows = HashSet<Long>()
    /** Suspend-resume registrations: notification handle to window. */
    val powerWindows = HashMap<Long, Long>()

    private val area = HostShell32(this, out)
    val kernel32: WindowsKernel32 = HostKernel32(this)
    val user32: WindowsUser32 = HostUser32(this)
    val shell32: WindowsShell32 = area
    val wtsapi32: WindowsWts = HostWts(this)

    /** Milliseconds since boot, including time spent asleep. */
    fun tickCount(): Long = BOOT_UPTIME_MS + (System.nanoTime() - started) / 1_000_000 + sleptMs

    /** 100 ns units of awake time since boot: time suspended adds nothing here. */
    fun unbiasedTime(): Long = lock.withLock {
        val now = System.nanoTime()
        BOOT_UPTIME_MS * 10_000 + (now - started - asleepNanos - (suspendedAt?.let { now - it } ?: 0)) / 100
    }

    fun newHandle(): Long = lock.withLock { nextHandle.also { nextHandle += 4 } }

    /** The calling thread's queue, made on first use as Windows does. */
    fun queue(): HostMessageQueue = lock.withLock {
        queues.entries.removeIf { !it.key.isAlive }
        queues.getOrPut(Thread.currentThread()) { HostMessageQueue(Thread.currentThread()) }
    }

    fun post(window: Long, message: Int, wParam: Long, lParam: Long, kind: Int = QS_POSTMESSAGE): Boolean = lock.withLock {
        val target = windows[window] ?: return false
        target.queue.posted += HostMessage(window, message, wParam, lParam, tickCount().toInt(), kind)
        target.queue.added = target.queue.added or kind
        changed.signalAll()
        true
    }

    /** Sends to a window and waits for its answer; null when it gave none in time. */
    fun send(window: HostWindow, message: Int, wParam: Long, lParam: Long): Long? {
        if (window.queue.thread == Thread.currentThread()) return window.procedure.invoke(window.pointer, message, wParam, lParam)
        // Unlike SendMessage, which blocks until the other thread answers however long it takes, a
        // cross-thread send here stops waiting after two seconds.
        val sent = HostMessage(window.handle, message, wParam, lParam, tickCount().toInt(), QS_SENDMESSAGE)
        lock.withLock {
            window.queue.sent += sent
            window.queue.added = window.queue.added or QS_SENDMESSAGE
            changed.signalAll()
        }
        // As with a broadcast, a window that does not answer in time is passed over.
        return try { sent.result.get(SEND_TIMEOUT_MS, TimeUnit.MILLISECONDS) } catch (_: Exception) { null }
    }

    fun quit(code: Int) {
        lock.withLock { queue().quit = code; changed.signalAll() }
    }

    fun messageTime(): Int = queue().lastTime

    fun queueStatus(flags: Int): Int = lock.withLock {
        val queue = queue()
        var current = if (queue.sent.isEmpty()) 0 else QS_SENDMESSAGE
        queue.posted.forEach { current = current or it.kind }
        if (queue.quit != null) current = current or QS_POSTMESSAGE
        val tick = tickCount()
        if (queue.timers.values.any { it.dueTick <= tick }) current = current or QS_TIMER
        // High word: kinds in the queue now; low word: kinds added since the last look.
        (((current and flags) shl 16) or (queue.added and flags)).also { queue.added = 0 }
    }

    /**
     * Waits for the calling thread's next message, handling sent messages on the way as GetMessage
     * does; posted messages come before the quit flag and timers fire only when nothing else waits.
     */
    fun nextMessage(): HostMessage {
        val queue = queue()
        while (true) {
            val next = lock.withLock {
                // Raw input is readable only while its message is handled.
                queue.rawHandle?.let(rawRecords::remove)
                queue.rawHandle = null
                queue.waiting = true
                changed.signalAll()
                var found: HostMessage? = null
                while (found == null) {
                    val running = !suspended && System.nanoTime() - stalledUntil >= 0
                    if (running) found = take(queue)
                    if (found == null) changed.await(if (running) idleWaitMs(queue) else 5, TimeUnit.MILLISECONDS)
                }
                queue.waiting = false
                found
            }
            if (next.kind != QS_SENDMESSAGE) return next
            try {
                val target = lock.withLock { windows[next.window] }
                next.result.complete(target?.procedure?.invoke(target.pointer, next.message, next.wParam, next.lParam) ?: 0L)
            } finally {
                next.result.complete(0L)
            }
        }
    }

    private fun take(queue: HostMessageQueue): HostMessage? {
        queue.sent.removeFirstOrNull()?.let { return it }
        val tick = tickCount()
        val message = queue.posted.removeFirstOrNull()
            ?: queue.quit?.let { code -> queue.quit = null; HostMessage(0, WM_QUIT, code.toLong(), 0, tick.toInt(), QS_POSTMESSAGE) }
            ?: queue.timers.values.filter { it.dueTick <= tick }.minByOrNull { it.dueTick }?.let { timer ->
                // A late timer fires once and counts its next interval from now.
                timer.dueTick = tick + timer.intervalMs
                HostMessage(timer.window, WM_TIMER, timer.id, 0, tick.toInt(), QS_TIMER)
            }
            ?: return null
        queue.lastTime = message.time
        queue.added = 0
        if (message.message == WM_INPUT) queue.rawHandle = message.lParam
        return message
    }

    private fun idleWaitMs(queue: HostMessageQueue): Long {
        val tick = tickCount()
        return queue.timers.values.minOfOrNull { it.dueTick - tick }?.coerceIn(1, 1_000) ?: 1_000
    }

    fun setTimer(window: Long, id: Long, milliseconds: Int): Long = lock.withLock {
        // Unlike SetTimer, a zero window makes no thread timer here and returns 0; success returns
        // the given id, which is 0 for an id of 0, where Windows returns nonzero for a window
        // timer.
        val target = windows[window]?.takeIf { it.queue.thread == Thread.currentThread() } ?: return 0
        val interval = milliseconds.toLong().coerceAtLeast(USER_TIMER_MINIMUM)
        target.queue.timers[window to id] = HostMessageQueue.Timer(window, id, interval, tickCount() + interval)
        changed.signalAll()
        id
    }

    fun killTimer(window: Long, id: Long): Int = lock.withLock {
        if (windows[window]?.queue?.timers?.remove(window to id) != null) 1 else 0
    }

    fun removeWindow(handle: Long) {
        lock.withLock { windows.remove(handle); changed.signalAll() }
    }

    fun keyHeld(key: Int): Boolean = lock.withLock { key in held }

    // The injection API.

    fun keyDown(virtualKey: Int = VK_A, scanCode: Int = 0x1E) {
        lock.withLock { held += virtualKey }
        raw(KEYBOARD, keyboard(scanCode, RI_KEY_MAKE, virtualKey, WM_KEYDOWN))
    }

    fun keyUp(virtualKey: Int = VK_A, scanCode: Int = 0x1E) {
        lock.withLock { held -= virtualKey }
        raw(KEYBOARD, keyboard(scanCode, RI_KEY_BREAK, virtualKey, WM_KEYUP))
    }

    fun key(virtualKey: Int = VK_A, scanCode: Int = 0x1E) {
        keyDown(virtualKey, scanCode)
        keyUp(virtualKey, scanCode)
    }

    /** Buttons 0 to 4: left, right, middle, X1, X2. */
    fun buttonDown(button: Int = 0) {
        lock.withLock { held += BUTTON_KEYS[button] }
        raw(MOUSE, mouse(1 shl (button * 2), 0, 0))
    }

    fun buttonUp(button: Int = 0) {
        lock.withLock { held -= BUTTON_KEYS[button] }
        raw(MOUSE, mouse(2 shl (button * 2), 0, 0))
    }

    fun click(button: Int = 0) {
        buttonDown(button)
        buttonUp(button)
    }

    /** A relative mouse move. */
    fun move(dx: Int = 5, dy: Int = 0) = raw(MOUSE, mouse(0, dx, dy))

    /**
     * Suspends the machine: the suspend notice, then every message loop stopped and the unbiased
     * time held until [resume], while the tick count runs on.
     */
    fun suspend() {
        if (lock.withLock { suspended }) return
        power(PBT_APMSUSPEND)
        lock.withLock {
            suspended = true
            // As on a real suspend, threads stop where they wait for messages, never mid-way.
            val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(SEND_TIMEOUT_MS)
            while (windows.values.any { it.queue.thread.isAlive && !it.queue.waiting } && System.nanoTime() < deadline) {
                changed.await(5, TimeUnit.MILLISECONDS)
            }
            suspendedAt = System.nanoTime()
        }
    }

    /** Wakes the machine, with the resume notices of a wake the user caused. */
    fun resume() {
        lock.withLock {
            val since = suspendedAt ?: return
            asleepNanos += System.nanoTime() - since
            suspendedAt = null
            suspended = false
            changed.signalAll()
        }
        power(PBT_APMRESUMEAUTOMATIC)
        power(PBT_APMRESUMESUSPEND)
    }

    /** Sleeps for [ms] at once: the tick count jumps ahead by it, the unbiased time does not. */
    fun sleep(ms: Long) {
        require(ms >= 0)
        suspend()
        lock.withLock { sleptMs += ms }
        resume()
    }

    /** Gives the program's message loops no time for [ms] of real time, as a starved machine would. */
    fun stall(ms: Long) {
        lock.withLock {
            stalledUntil = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(ms)
            changed.signalAll()
        }
    }

    fun lock() = session(WTS_SESSION_LOCK)

    fun unlock() = session(WTS_SESSION_UNLOCK)

    /** Every balloon shown so far, in order. */
    fun balloons(): List<Balloon> = area.balloons()

    /** The balloon on screen now, if any. */
    fun visibleBalloon(): Balloon? = area.visibleBalloon()

    private fun power(event: Int) {
        val recipients = lock.withLock {
            (powerWindows.values.mapNotNull(windows::get) + windows.values.filter { it.topLevel }).distinct()
        }
        recipients.forEach { send(it, WM_POWERBROADCAST, event.toLong(), 0L) }
    }

    private fun session(reason: Int) {
        lock.withLock { sessionWindows.forEach { post(it, WM_WTSSESSION_CHANGE, reason.toLong(), SESSION_ID) } }
    }

    private fun raw(usage: Int, record: ByteArray) {
        lock.withLock {
            val (flags, target) = rawTargets[usage] ?: return
            // Without RIDEV_INPUTSINK only a foreground window gets input, and no window here is in front.
            if (flags and RIDEV_INPUTSINK == 0 || target !in windows) return
            val handle = nextRawHandle++
            rawRecords[handle] = record
            post(target, WM_INPUT, RIM_INPUTSINK, handle, QS_RAWINPUT)
        }
    }

    /** RAWINPUT: the 24-byte header (type, size, device, wParam), then RAWKEYBOARD. */
    private fun keyboard(scanCode: Int, flags: Int, virtualKey: Int, message: Int): ByteArray =
        record(RIM_TYPEKEYBOARD, 40, KEYBOARD_DEVICE).apply {
            putShort(24, scanCode.toShort()); putShort(26, flags.toShort()); putShort(30, virtualKey.toShort()); putInt(32, message)
        }.array()

    /** RAWINPUT with RAWMOUSE: flags, button flags and data, raw buttons, last x and y, extra. */
    private fun mouse(buttonFlags: Int, dx: Int, dy: Int): ByteArray =
        record(RIM_TYPEMOUSE, 48, MOUSE_DEVICE).apply {
            putShort(24, MOUSE_MOVE_RELATIVE.toShort()); putShort(28, buttonFlags.toShort()); putInt(36, dx); putInt(40, dy)
        }.array()

    private fun record(type: Int, size: Int, device: Long): ByteBuffer =
        ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).apply {
            putInt(0, type); putInt(4, size); putLong(8, device); putLong(16, RIM_INPUTSINK)
        }

    companion object {
        const val WM_DESTROY = 0x0002
        const val WM_CLOSE = 0x0010
        const val WM_QUIT = 0x0012
        const val WM_INPUT = 0x00FF
        const val WM_KEYDOWN = 0x0100
        const val WM_KEYUP = 0x0101
        const val WM_TIMER = 0x0113
        const val WM_POWERBROADCAST = 0x0218
        const val WM_WTSSESSION_CHANGE = 0x02B1
        const val QS_POSTMESSAGE = 0x0008
        const val QS_TIMER = 0x0010
        const val QS_SENDMESSAGE = 0x0040
        const val QS_RAWINPUT = 0x0400
        const val PBT_APMSUSPEND = 0x4
        const val PBT_APMRESUMESUSPEND = 0x7
        const val PBT_APMRESUMEAUTOMATIC = 0x12
        const val WTS_SESSION_LOCK = 0x7
        const val WTS_SESSION_UNLOCK = 0x8
        const val SESSION_ID = 1L
        const val RIDEV_REMOVE = 0x1
        const val RIDEV_INPUTSINK = 0x100
        const val RIM_TYPEMOUSE = 0
        const val RIM_TYPEKEYBOARD = 1
        const val RIM_INPUTSINK = 1L
        const val RI_KEY_MAKE = 0
        const val RI_KEY_BREAK = 1
        const val MOUSE_MOVE_RELATIVE = 0
        const val HWND_MESSAGE = -3L
        const val VK_A = 0x41
        /** Usage page 1 (generic desktop) with the mouse and keyboard usages. */
        const val MOUSE = 0x10002
        const val KEYBOARD = 0x10006
        val BUTTON_KEYS = intArrayOf(0x01, 0x02, 0x04, 0x05, 0x06)
        private const val KEYBOARD_DEVICE = 0x10041L
        private const val MOUSE_DEVICE = 0x10043L
        private const val USER_TIMER_MINIMUM = 10L
        private const val SEND_TIMEOUT_MS = 2_000L
        // The machine has been up an hour when the host starts.
        private const val BOOT_UPTIME_MS = 3_600_000L
    }
}
