/*
 * Plays the Mac in one process. A daemon single-thread executor is the main queue, and both clocks
 * come from System.nanoTime. The input, access, notification and consumer objects call back into
 * this host for their clocks, their handles and that queue.
 */
package dev.evrelix.stubs.macos

import com.sun.jna.Pointer
import dev.evrelix.desktop.platform.macos.CoreFoundation
import dev.evrelix.desktop.platform.macos.CoreGraphics
import dev.evrelix.desktop.platform.macos.MacBridge
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicLong

/**
 * Stands in for the macOS machine behind the native bridge (libeyebreak_macos.dylib), Core
 * Graphics and Core Foundation: a continuous clock that runs through sleep and an uptime that
 * stops in it, the main queue on which every callback arrives, sleep and wake notices, the event
 * system with its taps and secure input fed by the person's keyboard and mouse ([input]), the HID
 * consumer on the keyboard ([consumer]), the notification centre ([notifications]), input
 * monitoring access ([inputAccess]), the GUI eligibility and generation the access actions check,
 * the application's bundle identity and the backup exclusion of directories.
 *
 * [bridge], [graphics], [foundation] and [runLoopMode] are what the platform code takes. The
 * members from key() on are the injection API: they act as the person and the system would.
 */
internal class MacStandInHost(val bundleIdentity: String? = "dev.evrelix.app") : AutoCloseable {
    private val startedNs = System.nanoTime()
    private val sleptMs = AtomicLong()
    private val main: ExecutorService = Executors.newSingleThreadExecutor { task ->
        Thread(task, "mac-stand-in-main").apply { isDaemon = true }
    }
    @Volatile private var lifecycle: MacBridge.LifecycleClockCallback? = null
    private val accessGeneration = AtomicLong(1)
    private val excludedFromBackup = ConcurrentHashMap.newKeySet<Path>()
    private val handles = AtomicLong(0x1000)

    @Volatile var guiEligible = false
    val input = MacStandInInput(this)
    val notifications = MacStandInNotificationCentre(this)
    val inputAccess = MacStandInInputAccess(this)
    val consumer = MacStandInHidConsumer(this)
    val bridge: MacBridge = MacStandInBridge(this)
    val graphics: CoreGraphics = MacStandInCoreGraphics(this)
    val foundation: CoreFoundation = MacStandInCoreFoundation(this)

    /** kCFRunLoopDefaultMode. */
    val runLoopMode: Pointer = handle()

    /** A fresh opaque reference (a CFTypeRef or an owner), never dereferenced by the program. */
    fun handle(): Pointer = Pointer(handles.incrementAndGet())

    /** The application context bits: NSApplication exists, runs and has launched; the bundle matches and resolves only for the app's own identity. */
    fun applicationFlags(): Int = 7 or (if (bundleIdentity == "dev.evrelix.app") 48 else 0)

    // The machine booted a while before the program started, as a real one has.
    fun uptimeNs(): Long = BOOTED_NS + System.nanoTime() - startedNs
    fun continuousMs(): Long = uptimeNs() / 1_000_000 + sleptMs.get()

    /** Runs [task] on the main queue, in the order the calls were made. */
    fun onMain(task: () -> Unit): Future<*> = main.submit(task)

    /** The lifecycle observer answers at once that it is registered, as the bridge does. */
    fun startLifecycle(callback: MacBridge.LifecycleClockCallback) {
        lifecycle = callback
        lifecycleNotice(REGISTERED)
    }

    fun stopLifecycle() {
        lifecycle = null
    }

    // Each notice is bracketed by two continuous readings around the uptime it carries.
    private fun lifecycleNotice(kind: Int): Future<*> {
        val callback = lifecycle
        val before = continuousMs()
        val awakeMs = uptimeNs() / 1_000_000
        val after = continuousMs()
        // A notice for an observer stopped or replaced in the meantime is not delivered.
        return onMain { if (callback != null && lifecycle === callback) callback.invoke(kind, before, awakeMs, after) }
    }

    fun accessGeneration(): Long = accessGeneration.get()

    /** An access action of [generation] may go ahead only while it is current and the GUI is eligible. */
    fun accessAllowed(generation: Long): Boolean = guiEligible && generation == accessGeneration.get()

    /** Cancelling moves the generation on, so every action dispatched before it is answered as cancelled. */
    fun cancelAccess() {
        accessGeneration.incrementAndGet()
        notifications.cancelActions()
    }

    fun excludeFromBackup(path: String): Int = try {
        val directory = Path.of(path).toRealPath()
        if (Files.isDirectory(directory)) 1.also { excludedFromBackup.add(directory) } else 0
    } catch (_: IOException) {
        0
    }

    /** 1 when excluded, 0 when not, -1 when there is no such directory. */
    fun backupExclusion(path: String): Int = try {
        if (Path.of(path).toRealPath() in excludedFromBackup) 1 else 0
    } catch (_: IOException) {
        -1
    }

    fun key() {
        input.post(MacStandInInput.KEY_DOWN, KEY_A)
        input.post(MacStandInInput.KEY_UP, KEY_A)
    }

    fun click() {
        input.post(MacStandInInput.LEFT_MOUSE_DOWN, LEFT_BUTTON)
        input.post(MacStandInInput.LEFT_MOUSE_UP, LEFT_BUTTON)
    }

    fun move() = input.post(MacStandInInput.MOUSE_MOVED)

    /** Another application posts a key press and release: the event system and its taps see it, the keyboard does not. */
    fun syntheticKey() {
        input.post(MacStandInInput.KEY_DOWN, KEY_A, hardware = false)
        input.post(MacStandInInput.KEY_UP, KEY_A, hardware = false)
    }

    /** A password field takes or gives up secure event input, which keeps key events from the taps. */
    fun secureInput(on: Boolean) {
        input.secure = on
    }

    /**
     * The machine sleeps for [ms]: the will-sleep notice, a short grace before it stops, the
     * continuous clock jumping by [ms] while uptime stands still, then the did-wake notice. Returns
     * once the wake notice has been delivered.
     */
    fun sleep(ms: Long) {
        require(ms > 0)
        lifecycleNotice(WILL_SLEEP).get()
        // Real time passes during this wait, so uptime also moves on by about 150 ms. The
        // continuous clock gains those ms plus the slept ms, so sleep(60_000) puts continuous
        // 60,000 ms further ahead of uptime.
        Thread.sleep(SLEEP_GRACE_MS)
        sleptMs.addAndGet(ms)
        lifecycleNotice(DID_WAKE).get()
    }

    /** The person allows notifications: answers the prompt if one is showing, else as in System Settings. */
    fun allow() = notifications.answer(MacStandInNotificationCentre.AUTHORIZED)

    /** The person denies notifications, the same way as [allow]. */
    fun deny() = notifications.answer(MacStandInNotificationCentre.DENIED)

    /** The person turns input monitoring on in System Settings. */
    fun grantInputAccess() = inputAccess.set(granted = true)

    /** The person turns input monitoring off in System Settings. */
    fun denyInputAccess() = inputAccess.set(granted = false)

    /** The person clicks the latest delivered notification; false when none is showing. */
    fun tap(): Boolean = notifications.tap()

    /** Every notification the centre has shown, in order, as printed. */
    fun printed(): List<MacStandInNotification> = notifications.printed()

    override fun close() {
        main.shutdownNow()
    }

    private companion object {
        const val BOOTED_NS = 3_600_000_000_000L
        const val KEY_A = 0
        const val LEFT_BUTTON = 0
        const val SLEEP_GRACE_MS = 150L
        const val REGISTERED = 0
        const val WILL_SLEEP = 1
        const val DID_WAKE = 2
    }
}
