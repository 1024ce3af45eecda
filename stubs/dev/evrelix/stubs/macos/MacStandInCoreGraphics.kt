package dev.evrelix.stubs.macos

import com.sun.jna.Pointer
import dev.evrelix.desktop.platform.macos.CoreGraphics

/**
 * Stands in for the Core Graphics framework (CoreGraphics) over [host]: listen access and the
 * event source counters and ages. The event tap and key and button states come with the raw event
 * source and are not here yet.
 */
internal class MacStandInCoreGraphics(private val host: MacStandInHost) : CoreGraphics {
    override fun CGPreflightListenEventAccess(): Byte = if (host.inputAccess.listenGranted()) 1 else 0

    // The combined session state and the HID system state both see the injected hardware input.
    override fun CGEventSourceCounterForEventType(state: Int, type: Int): Int = host.input.counter(type)
    override fun CGEventSourceSecondsSinceLastEventType(state: Int, type: Int): Double = host.input.secondsSinceLast(type)

    override fun CGEventTapCreate(
        location: Int,
        placement: Int,
        options: Int,
        mask: Long,
        callback: CoreGraphics.TapCallback,
        context: Pointer?,
    ): Pointer? = unsupported()
    override fun CGEventTapEnable(tap: Pointer, enabled: Byte) = unsupported()
    override fun CGEventTapIsEnabled(tap: Pointer): Byte = unsupported()
    override fun CGEventGetIntegerValueField(event: Pointer, field: Int): Long = unsupported()
    override fun CGEventGetTimestamp(event: Pointer): Long = unsupported()
    override fun CGEventGetFlags(event: Pointer): Long = unsupported()
    override fun CGEventSourceKeyState(state: Int, key: Int): Byte = unsupported()
    override fun CGEventSourceButtonState(state: Int, button: Int): Byte = unsupported()

    private fun unsupported(): Nothing = throw UnsupportedOperationException("not part of the macOS stand-in yet")
}
