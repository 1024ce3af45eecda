package dev.evrelix.stubs.macos

import com.sun.jna.Pointer
import dev.evrelix.desktop.platform.macos.CoreGraphics

/**
 * Stands in for one event tap of the macOS window server (a CFMachPort from CGEventTapCreate):
 * while enabled and valid, each event whose type is in its mask is delivered to its callback on
 * the run loop its source was added to, in the mode it was added in.
 */
internal class MacStandInEventTap(private val mask: Long, private val callback: CoreGraphics.TapCallback) {
    @Volatile var enabled = false
    @Volatile var valid = true
    @Volatile private var attached: Pair<MacStandInRunLoop, Long>? = null

    fun attach(loop: MacStandInRunLoop, mode: Long) {
        attached = loop to mode
        loop.addSource(mode)
    }

    fun detach(loop: MacStandInRunLoop, mode: Long) {
        if (attached?.first === loop) attached = null
        loop.removeSource(mode)
    }

    fun deliver(type: Int, event: Pointer) {
        if (!enabled || !valid || mask and (1L shl type) == 0L) return
        // The callback gets null as proxy and user info; Core Graphics passes the tap proxy and
        // the CGEventTapCreate context.
        attached?.first?.post { if (valid) callback.invoke(null, type, event, null) }
    }
}
