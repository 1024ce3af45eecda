// Stand-in for a window of the Windows host (user32).
package dev.evrelix.stubs.windows

import com.sun.jna.Pointer
import dev.evrelix.desktop.platform.windows.WindowProcedure

/**
 * Stands in for one window of the Windows host: its handle, class, procedure and the queue of the
 * thread that created it. Only top-level windows (no parent) get broadcasts; a message-only window
 * (parent HWND_MESSAGE) does not.
 */
internal class HostWindow(
    val handle: Long,
    val className: String,
    val procedure: WindowProcedure,
    val queue: HostMessageQueue,
    val topLevel: Boolean,
) {
    val pointer: Pointer get() = Pointer.createConstant(handle)
}
