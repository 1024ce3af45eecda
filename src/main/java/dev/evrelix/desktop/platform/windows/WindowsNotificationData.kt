/*
 * Builds a zeroed, fixed-size native buffer for a shell notification call, writing the size,
 * window, flags, icon and three length-capped UTF-16 text fields at fixed offsets.
 */
package dev.evrelix.desktop.platform.windows

import com.sun.jna.Memory
import com.sun.jna.Pointer

internal object WindowsNotificationData {
    const val BYTES = 976

    /** Keeps the UTF-16 title/body inside documented `NOTIFYICONDATAW` limits and valid code-unit pairs. */
    fun create(window: Pointer, flags: Int, title: String = "", body: String = "", icon: Pointer? = null): Memory =
        Memory(BYTES.toLong()).apply {
            clear(); setInt(0, BYTES); setPointer(8, window); setInt(16, 1)
            setInt(20, flags); setPointer(32, icon)
            putUtf16(40, 128, "EvreLix"); putUtf16(304, 256, body); putUtf16(820, 64, title)
            setInt(948, 0x00000091)
        }
    private fun Memory.putUtf16(offset: Long, units: Int, value: String) {
        // Keeping at most units-1 code units leaves a zero terminator from clear(), and dropping a
        // trailing high surrogate avoids half a pair.
        val safe = value.take(units - 1).let { if (it.lastOrNull()?.isHighSurrogate() == true) it.dropLast(1) else it }
        safe.forEachIndexed { index, c -> setShort(offset + index * 2L, c.code.toShort()) }
    }
}
