/*
 * Callback for native window messages; the stdcall marker selects the Windows calling convention,
 * and fun interface permits lambdas.
 */
package dev.evrelix.desktop.platform.windows

import com.sun.jna.Callback
import com.sun.jna.Pointer
import com.sun.jna.win32.StdCallLibrary

internal fun interface WindowProcedure : Callback, StdCallLibrary.StdCallCallback {
    fun invoke(window: Pointer?, message: Int, wParam: Long, lParam: Long): Long
}
