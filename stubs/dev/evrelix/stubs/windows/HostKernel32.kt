// Stand-in for kernel32 of the Windows host (WindowsKernel32).
package dev.evrelix.stubs.windows

import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.ptr.LongByReference
import dev.evrelix.desktop.platform.windows.WindowsKernel32

/**
 * Stands in for kernel32 on the Windows host (WindowsKernel32): the tick count, the unbiased
 * interrupt time that stops while the machine sleeps, and the program's module handle.
 */
internal class HostKernel32(private val host: WindowsHost) : WindowsKernel32 {
    override fun GetTickCount64(): Long = host.tickCount()

    override fun QueryUnbiasedInterruptTime(time: LongByReference): Int {
        time.value = host.unbiasedTime()
        return 1
    }

    // The program's own module handle is its image base; other modules are not loaded here.
    override fun GetModuleHandleW(name: WString?): Pointer? = if (name == null) Pointer.createConstant(IMAGE_BASE) else null

    /**
     * A fixed base, whereas a real process gets its image base from the loader.
     */
    private companion object { const val IMAGE_BASE = 0x1_4000_0000L }
}
