/*
 * JNA binding to wtsapi32 that registers and unregisters a window for session change
 * notifications.
 */
package dev.evrelix.desktop.platform.windows

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.win32.StdCallLibrary

internal interface WindowsWts : StdCallLibrary {
    fun WTSRegisterSessionNotification(window: Pointer, flags: Int): Int
    fun WTSUnRegisterSessionNotification(window: Pointer): Int
    companion object {
        fun load(): WindowsWts = Native.load("wtsapi32", WindowsWts::class.java)
    }
}
