// Stand-in for wtsapi32 of the Windows host (WindowsWts).
package dev.evrelix.stubs.windows

import com.sun.jna.Pointer
import dev.evrelix.desktop.platform.windows.WindowsWts
import kotlin.concurrent.withLock

/**
 * Stands in for wtsapi32 on the Windows host (WindowsWts): the windows that get session changes
 * (WM_WTSSESSION_CHANGE) such as lock and unlock.
 */
internal class HostWts(private val host: WindowsHost) : WindowsWts {
    override fun WTSRegisterSessionNotification(window: Pointer, flags: Int): Int = host.lock.withLock {
        // The two flags act alike here, unlike wtsapi32: every registered window gets every
        // change.
        val handle = Pointer.nativeValue(window)
        // Flags are NOTIFY_FOR_THIS_SESSION (0) or NOTIFY_FOR_ALL_SESSIONS (1).
        if (handle !in host.windows || flags !in 0..1) 0 else 1.also { host.sessionWindows += handle }
    }

    override fun WTSUnRegisterSessionNotification(window: Pointer): Int = host.lock.withLock {
        if (host.sessionWindows.remove(Pointer.nativeValue(window))) 1 else 0
    }
}
