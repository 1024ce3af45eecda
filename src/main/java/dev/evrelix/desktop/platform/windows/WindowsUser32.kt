/*
 * JNA binding to user32 for the calls the Windows platform code makes: window class and window
 * lifetime, the message loop and posting, timers, icons, raw input registration and reads, and
 * suspend/resume notification.
 */
package dev.evrelix.desktop.platform.windows

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.ptr.IntByReference
import com.sun.jna.win32.StdCallLibrary

internal interface WindowsUser32 : StdCallLibrary {
    /**
     * Returns the class atom; zero means registration failed, which is how runWindow checks it.
     */
    fun RegisterClassExW(windowClass: WindowClass): Short
    fun UnregisterClassW(name: WString, instance: Pointer?): Int
    fun CreateWindowExW(style: Int, className: WString, title: WString, windowStyle: Int, x: Int, y: Int, width: Int, height: Int, parent: Pointer?, menu: Pointer?, instance: Pointer?, parameter: Pointer?): Pointer?
    fun DestroyWindow(window: Pointer): Int
    fun DefWindowProcW(window: Pointer?, message: Int, wParam: Long, lParam: Long): Long
    /**
     * Positive while messages arrive, zero after a quit message and negative on error, so
     * runWindow loops only while it is positive.
     */
    fun GetMessageW(message: WindowsMessage, window: Pointer?, minimum: Int, maximum: Int): Int
    fun TranslateMessage(message: WindowsMessage): Int
    fun DispatchMessageW(message: WindowsMessage): Long
    /**
     * Nonzero on success; execute treats zero as an unknown result.
     */
    fun PostMessageW(window: Pointer, message: Int, wParam: Long, lParam: Long): Int
    fun PostQuitMessage(code: Int)
    fun GetMessageTime(): Int
    fun GetQueueStatus(flags: Int): Int
    fun GetAsyncKeyState(key: Int): Short
    fun SetTimer(window: Pointer, id: Long, milliseconds: Int, callback: Pointer?): Long
    fun KillTimer(window: Pointer, id: Long): Int
    fun LoadIconW(instance: Pointer?, resource: Pointer): Pointer?
    fun GetRegisteredRawInputDevices(devices: Pointer?, count: IntByReference, size: Int): Int
    fun RegisterRawInputDevices(devices: Pointer, count: Int, size: Int): Int
    /**
     * Sizes are in bytes; size is passed by reference so the call can read it and write back a
     * byte count.
     */
    fun GetRawInputData(input: Pointer, command: Int, buffer: Pointer?, size: IntByReference, headerSize: Int): Int
    /**
     * Message-only windows get no broadcasts, so suspend and resume reach them only through this;
     * returns null on failure.
     */
    fun RegisterSuspendResumeNotification(recipient: Pointer, flags: Int): Pointer?
    fun UnregisterSuspendResumeNotification(handle: Pointer): Int
    companion object { fun load(): WindowsUser32 = Native.load("user32", WindowsUser32::class.java) }
}
