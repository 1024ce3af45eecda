/*
 * Binds three kernel32 exports through JNA's stdcall library loading, where each interface method
 * resolves to the native function of the same name.
 */
package dev.evrelix.desktop.platform.windows

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.ptr.LongByReference
import com.sun.jna.win32.StdCallLibrary

internal interface WindowsKernel32 : StdCallLibrary {
    fun GetTickCount64(): Long
    fun QueryUnbiasedInterruptTime(time: LongByReference): Int
    fun GetModuleHandleW(name: WString?): Pointer?
    companion object { fun load(): WindowsKernel32 = Native.load("kernel32", WindowsKernel32::class.java) }
}
