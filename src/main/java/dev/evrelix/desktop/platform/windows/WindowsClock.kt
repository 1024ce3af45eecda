package dev.evrelix.desktop.platform.windows

import dev.evrelix.core.Clock
import dev.evrelix.core.TimePoint
import java.util.UUID

/** Real monotonic/UTC clock for Windows. GetTickCount64 is a 64-bit uptime tick counter. */
internal class WindowsClock(private val kernel: WindowsKernel32 = WindowsKernel32.load()) : Clock {
    private val epoch = UUID.randomUUID().toString()
    override fun now(): TimePoint {
        // Negative tick values are clamped to zero.
        val monotonic = kernel.GetTickCount64().coerceAtLeast(0)
        return TimePoint(epoch, monotonic, System.currentTimeMillis())
    }

    /** Converts a 32-bit message timestamp onto this instance's current clock sample. */
    fun messageAt(messageTime: Int): TimePoint = now().let { p ->
        // Keep the full unsigned DWORD domain so wraparound of the 32-bit tick count is handled.
        val age = ((p.monotonicMs and 0xffff_ffffL) - (messageTime.toLong() and 0xffff_ffffL)) and 0xffff_ffffL
        // With a tick count of 0x1_0000_0005 and a message time of 0xFFFF_FFFB, age is 10, so the
        // message lands 10 ms before the sample on both clocks.
        p.copy(monotonicMs = (p.monotonicMs - age).coerceAtLeast(0), utcMs = p.utcMs - age)
    }
}
