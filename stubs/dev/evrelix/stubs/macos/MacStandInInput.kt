/*
 * Keeps the event system's state in maps guarded by the instance lock. post() updates that state,
 * hands one newly allocated event to every tap and forwards hardware key events to the host's
 * consumer.
 */
package dev.evrelix.stubs.macos

import com.sun.jna.Memory
import com.sun.jna.Pointer
import dev.evrelix.desktop.platform.macos.CoreGraphics
import java.util.concurrent.ConcurrentHashMap

/**
 * Stands in for the macOS event system (the window server's record of input): a count per event
 * type (unsigned 32-bit, wrapping) and the uptime of the latest event of each type, as
 * CGEventSourceCounterForEventType and CGEventSourceSecondsSinceLastEventType read them; which
 * keys and buttons are down (CGEventSourceKeyState, CGEventSourceButtonState); the event taps
 * (CGEventTapCreate) that each posted event is handed to; and secure event input, which keeps
 * key events from the taps. Hardware key events also reach the HID consumers of [host].
 */
internal class MacStandInInput(private val host: MacStandInHost) {
    private val counts = HashMap<Int, Long>()
    private val latestNs = HashMap<Int, Long>()
    private val keysDown = HashSet<Int>()
    private val buttonsDown = HashSet<Int>()
    private val taps = ConcurrentHashMap<Long, MacStandInEventTap>()
    private var secureGeneration = 0L

    @Volatile var secure = false

    /**
     * Posts one event of [type] at the current uptime: a key code or button number [code], from
     * the keyboard and mouse ([hardware]) or posted by another application.
     */
    @Synchronized
    fun post(type: Int, code: Int = 0, hardware: Boolean = true) {
        val at = host.uptimeNs()
        counts[type] = ((counts[type] ?: 0L) + 1L) and UINT32_MASK
        latestNs[type] = at
        when (type) {
            KEY_DOWN -> keysDown += code
            KEY_UP -> keysDown -= code
            in BUTTON_DOWN -> buttonsDown += code
            in BUTTON_UP -> buttonsDown -= code
        }
        // Field layout read back by MacStandInCoreGraphics: type, timestamp, key code, button.
        val event = Memory(EVENT_BYTES).apply {
            setLong(TYPE, type.toLong())
            setLong(TIMESTAMP, at)
            setLong(KEYCODE, code.toLong())
            setLong(BUTTON, code.toLong())
            // Key code and button share one value, so a key event carries a button number and a
            // click carries a key code, unlike real CGEvents. Autorepeat and modifier flags are
            // always 0, even while a modifier key is down.
            setLong(AUTOREPEAT, 0)
            setLong(FLAGS, 0)
        }
        if (!(secure && type in KEY_TYPES)) taps.values.forEach { it.deliver(type, event) }
        if (hardware && type in KEY_TYPES) host.consumer.key(type, code, at / 1_000_000)
    }

    // The C function returns a uint32_t; the JNA binding reads it as Int, so large counts come out negative.
    @Synchronized
    fun counter(type: Int): Int = (counts[type] ?: 0L).toInt()

    // A type never seen has no last event, so its age is unbounded; counted from boot, a press
    // and a release never seen would read as a press held since boot whenever the two reads
    // straddle a millisecond.
    @Synchronized
    fun secondsSinceLast(type: Int): Double = latestNs[type]?.let { (host.uptimeNs() - it) / 1e9 } ?: Double.POSITIVE_INFINITY

    @Synchronized fun keyDown(key: Int): Boolean = key in keysDown
    @Synchronized fun buttonDown(button: Int): Boolean = button in buttonsDown
    @Synchronized fun heldKeys(): List<Int> = keysDown.toList()

    /** A tap can be created only with listen access, as on macOS. */
    fun createTap(mask: Long, callback: CoreGraphics.TapCallback): Pointer? {
        if (!host.inputAccess.listenGranted()) return null
        val port = host.handle()
        taps[Pointer.nativeValue(port)] = MacStandInEventTap(mask, callback)
        return port
    }

    fun tap(port: Pointer): MacStandInEventTap? = taps[Pointer.nativeValue(port)]
    fun releaseTap(port: Pointer) = taps.remove(Pointer.nativeValue(port))

    @Synchronized
    fun secureReset(generation: Long) {
        secureGeneration = generation
    }

    /** 1 while secure event input is on, 0 while off, -1 for a generation that was not reset. */
    @Synchronized
    fun secureState(generation: Long): Int = when {
        generation != secureGeneration -> -1
        secure -> 1
        else -> 0
    }

    companion object {
        // CGEventType codes.
        const val LEFT_MOUSE_DOWN = 1
        const val LEFT_MOUSE_UP = 2
        const val MOUSE_MOVED = 5
        const val KEY_DOWN = 10
        const val KEY_UP = 11
        const val FLAGS_CHANGED = 12
        const val EVENT_BYTES = 48L
        const val TYPE = 0L
        const val TIMESTAMP = 8L
        const val KEYCODE = 16L
        const val BUTTON = 24L
        const val AUTOREPEAT = 32L
        const val FLAGS = 40L
        private const val UINT32_MASK = 0xffff_ffffL
        private val KEY_TYPES = setOf(KEY_DOWN, KEY_UP, FLAGS_CHANGED)
        private val BUTTON_DOWN = setOf(1, 3, 25)
        private val BUTTON_UP = setOf(2, 4, 26)
    }
}
