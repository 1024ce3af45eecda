package dev.evrelix.stubs.macos

import com.sun.jna.Pointer
import dev.evrelix.desktop.platform.macos.CoreGraphics

/**
 * Stands in for the Core Graphics framework (CoreGraphics) over [host]: listen access, the event
 * source counters, ages and key and button states, and the event taps with the events they hand
 * to their callbacks.
 */
internal class MacStandInCoreGraphics(private val host: MacStandInHost) : CoreGraphics {
    override fun CGPreflightListenEventAccess(): Byte = if (host.inputAccess.listenGranted()) 1 else 0

    // The combined session state and the HID system state both see the injected input.
    override fun CGEventSourceCounterForEventType(state: Int, type: Int): Int = host.input.counter(type)
    override fun CGEventSourceSecondsSinceLastEventType(state: Int, type: Int): Double = host.input.secondsSinceLast(type)
    override fun CGEventSourceKeyState(state: Int, key: Int): Byte = if (host.input.keyDown(key)) 1 else 0
    override fun CGEventSourceButtonState(state: Int, button: Int): Byte = if (host.input.buttonDown(button)) 1 else 0

    /**
     * Only mask and callback are used; Core Graphics also honours location, placement and options
     * and hands the context pointer back to the callback, which this stub drops.
     */
    override fun CGEventTapCreate(
        location: Int,
        placement: Int,
        options: Int,
        mask: Long,
        callback: CoreGraphics.TapCallback,
        context: Pointer?,
    ): Pointer? = host.input.createTap(mask, callback)
    override fun CGEventTapEnable(tap: Pointer, enabled: Byte) {
        host.input.tap(tap)?.enabled = enabled != 0.toByte()
    }
    override fun CGEventTapIsEnabled(tap: Pointer): Byte = if (host.input.tap(tap)?.let { it.enabled && it.valid } == true) 1 else 0

    // The event's fields as MacStandInInput laid them out; fields it does not carry read as 0.
    override fun CGEventGetIntegerValueField(event: Pointer, field: Int): Long = when (field) {
        BUTTON_NUMBER -> event.getLong(MacStandInInput.BUTTON)
        AUTOREPEAT -> event.getLong(MacStandInInput.AUTOREPEAT)
        KEYCODE -> event.getLong(MacStandInInput.KEYCODE)
        else -> 0L
    }
    override fun CGEventGetTimestamp(event: Pointer): Long = event.getLong(MacStandInInput.TIMESTAMP)
    override fun CGEventGetFlags(event: Pointer): Long = event.getLong(MacStandInInput.FLAGS)

    private companion object {
        // kCGMouseEventButtonNumber, kCGKeyboardEventAutorepeat, kCGKeyboardEventKeycode.
        const val BUTTON_NUMBER = 3
        const val AUTOREPEAT = 8
        const val KEYCODE = 9
    }
}
