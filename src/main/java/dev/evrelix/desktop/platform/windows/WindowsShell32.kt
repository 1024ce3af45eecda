/*
 * JNA binding to shell32 that exposes only Shell_NotifyIconW, whose nonzero return the callers
 * here treat as success.
 */
package dev.evrelix.desktop.platform.windows

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.win32.StdCallLibrary

internal interface WindowsShell32 : StdCallLibrary {
    fun Shell_NotifyIconW(operation: Int, data: Pointer): Int
    companion object {
        fun load(): WindowsShell32 = Native.load("shell32", WindowsShell32::class.java)
    }
}
