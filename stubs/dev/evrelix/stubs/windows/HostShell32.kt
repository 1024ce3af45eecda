// Stand-in for shell32's notification area of the Windows host (WindowsShell32).
package dev.evrelix.stubs.windows

import com.sun.jna.Pointer
import dev.evrelix.desktop.platform.windows.WindowsShell32
import java.io.PrintStream
import kotlin.concurrent.withLock

/**
 * Stands in for shell32's notification area on the Windows host (WindowsShell32): icons added,
 * versioned, modified and deleted through Shell_NotifyIconW, and the balloon an icon shows, read
 * from the NOTIFYICONDATAW buffer and printed when it appears and when it is taken down.
 */
internal class HostShell32(private val host: WindowsHost, private val out: PrintStream) : WindowsShell32 {
    private val icons = HashMap<Pair<Long, Int>, Int>()
    private val shown = mutableListOf<WindowsHost.Balloon>()
    private var visible: Pair<Pair<Long, Int>, WindowsHost.Balloon>? = null

    @Synchronized
    override fun Shell_NotifyIconW(operation: Int, data: Pointer): Int {
        // Only the full 976-byte structure is accepted, whereas real shell32 also takes the
        // smaller sizes of older versions.
        if (data.getInt(0) != NOTIFYICONDATA_BYTES) return 0
        val window = data.getPointer(8)?.let(Pointer::nativeValue) ?: return 0
        if (host.lock.withLock { window !in host.windows }) return 0
        val icon = window to data.getInt(16)
        // NIF_INFO is the only flag read; icon, tooltip and callback message are ignored.
        val info = data.getInt(20) and NIF_INFO != 0
        return when (operation) {
            NIM_ADD -> if (icon in icons) 0 else 1.also { icons[icon] = 0; if (info) balloon(icon, data) }
            NIM_MODIFY -> if (icon !in icons) 0 else 1.also { if (info) balloon(icon, data) }
            NIM_DELETE -> if (icons.remove(icon) == null) 0 else 1.also { takeDown(icon) }
            // Version 4 is the highest accepted. The version is stored, but nothing in this class
            // reads it.
            NIM_SETVERSION -> data.getInt(VERSION_OFFSET).let { version ->
                if (icon !in icons || version > NOTIFYICON_VERSION_4) 0 else 1.also { icons[icon] = version }
            }
            else -> 0
        }
    }

    @Synchronized
    fun balloons(): List<WindowsHost.Balloon> = shown.toList()

    @Synchronized
    fun visibleBalloon(): WindowsHost.Balloon? = visible?.second

    private fun balloon(icon: Pair<Long, Int>, data: Pointer) {
        val body = text(data, INFO_OFFSET, 256)
        // An empty text takes the icon's balloon down.
        if (body.isEmpty()) return takeDown(icon)
        val balloon = WindowsHost.Balloon(text(data, INFO_TITLE_OFFSET, 64), body)
        visible = icon to balloon
        shown += balloon
        out.println("balloon: ${balloon.title} | ${balloon.body}")
    }

    private fun takeDown(icon: Pair<Long, Int>) {
        val current = visible?.takeIf { it.first == icon } ?: return
        visible = null
        out.println("balloon removed: ${current.second.title}")
    }

    /** Reads a NUL-terminated UTF-16 field of at most [units] code units. */
    private fun text(data: Pointer, offset: Long, units: Int): String = buildString {
        for (index in 0 until units) append(data.getChar(offset + index * 2L).takeIf { it != '\u0000' } ?: break)
    }

    private companion object {
        const val NOTIFYICONDATA_BYTES = 976
        const val NIM_ADD = 0
        const val NIM_MODIFY = 1
        const val NIM_DELETE = 2
        const val NIM_SETVERSION = 4
        const val NIF_INFO = 0x10
        const val NOTIFYICON_VERSION_4 = 4
        const val INFO_OFFSET = 304L
        const val VERSION_OFFSET = 816L
        const val INFO_TITLE_OFFSET = 820L
    }
}
