package dev.evrelix.desktop.platform.macos

import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

/** Core Graphics event tap and event source bindings loaded through JNA. */
internal interface CoreGraphics : Library {
    /**
     * Byte carries the C Boolean; nonzero means listen access is granted, checked without
     * prompting.
     */
    fun CGPreflightListenEventAccess(): Byte
    /**
     * Returns null when the tap cannot be created, such as without listen access.
     */
    fun CGEventTapCreate(
        location: Int,
        placement: Int,
        options: Int,
        mask: Long,
        callback: TapCallback,
        context: Pointer?,
    ): Pointer?
    fun CGEventTapEnable(tap: Pointer, enabled: Byte)
    fun CGEventTapIsEnabled(tap: Pointer): Byte
    fun CGEventGetIntegerValueField(event: Pointer, field: Int): Long
    fun CGEventGetTimestamp(event: Pointer): Long
    fun CGEventGetFlags(event: Pointer): Long
    fun CGEventSourceKeyState(state: Int, key: Int): Byte
    fun CGEventSourceButtonState(state: Int, button: Int): Byte
    fun CGEventSourceCounterForEventType(state: Int, type: Int): Int
    fun CGEventSourceSecondsSinceLastEventType(state: Int, type: Int): Double

    /**
     * Keep this callback strongly referenced while the tap lives, or JNA may free it.
     */
    interface TapCallback : Callback {
        fun invoke(proxy: Pointer?, type: Int, event: Pointer?, context: Pointer?): Pointer?
    }

    companion object {
        fun load(): CoreGraphics = Native.load(
            "/System/Library/Frameworks/CoreGraphics.framework/CoreGraphics",
            CoreGraphics::class.java,
        )
    }
}
