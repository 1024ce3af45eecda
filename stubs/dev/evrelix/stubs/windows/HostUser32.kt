// Stand-in for user32 of the Windows host (WindowsUser32).
package dev.evrelix.stubs.windows

import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.ptr.IntByReference
import dev.evrelix.desktop.platform.windows.WindowClass
import dev.evrelix.desktop.platform.windows.WindowsMessage
import dev.evrelix.desktop.platform.windows.WindowsUser32
import dev.evrelix.stubs.windows.WindowsHost.Companion.HWND_MESSAGE
import dev.evrelix.stubs.windows.WindowsHost.Companion.RIDEV_INPUTSINK
import dev.evrelix.stubs.windows.WindowsHost.Companion.RIDEV_REMOVE
import dev.evrelix.stubs.windows.WindowsHost.Companion.WM_CLOSE
import dev.evrelix.stubs.windows.WindowsHost.Companion.WM_DESTROY
import dev.evrelix.stubs.windows.WindowsHost.Companion.WM_QUIT
import kotlin.concurrent.withLock

/**
 * Stands in for user32 on the Windows host (WindowsUser32): window classes and windows, the
 * message loop, timers, key state, icons, raw input registration and reads, and suspend-resume
 * registration, over the state of one [WindowsHost].
 */
internal class HostUser32(private val host: WindowsHost) : WindowsUser32 {
    override fun RegisterClassExW(windowClass: WindowClass): Short = host.lock.withLock {
        // Classes are keyed by name alone, ignoring the module instance that real user32 also keys
        // them by.
        val name = windowClass.className?.toString() ?: return 0
        val procedure = windowClass.procedure ?: return 0
        // A second class of the same name fails, as ERROR_CLASS_ALREADY_EXISTS.
        if (name in host.classes) return 0
        host.classes[name] = procedure
        (0xC000 + host.classes.size).toShort()
    }

    override fun UnregisterClassW(name: WString, instance: Pointer?): Int = host.lock.withLock {
        val key = name.toString()
        // A class that still has windows stays registered.
        if (key !in host.classes || host.windows.values.any { it.className == key }) 0 else 1.also { host.classes.remove(key) }
    }

    override fun CreateWindowExW(
        style: Int, className: WString, title: WString, windowStyle: Int, x: Int, y: Int, width: Int, height: Int,
        parent: Pointer?, menu: Pointer?, instance: Pointer?, parameter: Pointer?,
    ): Pointer? = host.lock.withLock {
        // Style, title, size, menu and creation parameter are ignored. No WM_NCCREATE or WM_CREATE
        // reaches the procedure, unlike the real call.
        val procedure = host.classes[className.toString()] ?: return null
        val parentHandle = parent?.let(Pointer::nativeValue)
        if (parentHandle != null && parentHandle != HWND_MESSAGE && parentHandle !in host.windows) return null
        val window = HostWindow(host.newHandle(), className.toString(), procedure, host.queue(), topLevel = parent == null)
        host.windows[window.handle] = window
        window.pointer
    }

    override fun DestroyWindow(window: Pointer): Int {
        val handle = Pointer.nativeValue(window)
        // Only the thread that made a window can destroy it.
        val target = host.lock.withLock { host.windows[handle]?.takeIf { it.queue.thread == Thread.currentThread() } } ?: return 0
        target.procedure.invoke(window, WM_DESTROY, 0L, 0L)
        host.removeWindow(handle)
        return 1
    }

    override fun DefWindowProcW(window: Pointer?, message: Int, wParam: Long, lParam: Long): Long {
        // Every message other than WM_CLOSE gets 0 with no default handling, unlike real
        // DefWindowProcW.
        if (message == WM_CLOSE && window != null) DestroyWindow(window)
        return 0L
    }

    override fun GetMessageW(message: WindowsMessage, window: Pointer?, minimum: Int, maximum: Int): Int {
        // The window and message-range filters are ignored: the host's next message is taken,
        // whatever it is.
        val next = host.nextMessage()
        message.window = if (next.window == 0L) null else Pointer.createConstant(next.window)
        message.message = next.message
        message.wParam = next.wParam
        message.lParam = next.lParam
        message.time = next.time
        return if (next.message == WM_QUIT) 0 else 1
    }

    // No character messages are made: the callers read raw input, not WM_CHAR.
    override fun TranslateMessage(message: WindowsMessage): Int = 0

    override fun DispatchMessageW(message: WindowsMessage): Long {
        val handle = message.window?.let(Pointer::nativeValue) ?: return 0L
        val target = host.lock.withLock { host.windows[handle] } ?: return 0L
        return target.procedure.invoke(message.window, message.message, message.wParam, message.lParam)
    }

    override fun PostMessageW(window: Pointer, message: Int, wParam: Long, lParam: Long): Int =
        if (host.post(Pointer.nativeValue(window), message, wParam, lParam)) 1 else 0

    override fun PostQuitMessage(code: Int) = host.quit(code)

    override fun GetMessageTime(): Int = host.messageTime()

    override fun GetQueueStatus(flags: Int): Int = host.queueStatus(flags)

    /**
     * Only the held bit is reported. The low bit, which user32 may set for a press since the last
     * call, is always 0.
     */
    override fun GetAsyncKeyState(key: Int): Short = if (host.keyHeld(key)) 0x8000.toShort() else 0

    override fun SetTimer(window: Pointer, id: Long, milliseconds: Int, callback: Pointer?): Long =
        host.setTimer(Pointer.nativeValue(window), id, milliseconds)

    override fun KillTimer(window: Pointer, id: Long): Int = host.killTimer(Pointer.nativeValue(window), id)

    override fun LoadIconW(instance: Pointer?, resource: Pointer): Pointer? {
        val id = Pointer.nativeValue(resource)
        // Only the system icons (IDI_APPLICATION 32512 to IDI_SHIELD 32518) load without a module.
        return if (instance == null && id in 32512L..32518L) Pointer.createConstant(ICON_BASE + id) else null
    }

    override fun GetRegisteredRawInputDevices(devices: Pointer?, count: IntByReference, size: Int): Int = host.lock.withLock {
        val registered = host.rawTargets.entries.toList()
        if (size != DEVICE_BYTES) return -1
        if (devices == null) { count.value = registered.size; return 0 }
        if (count.value < registered.size) { count.value = registered.size; return -1 }
        registered.forEachIndexed { index, (usage, target) ->
            val offset = index.toLong() * DEVICE_BYTES
            devices.setShort(offset, (usage ushr 16).toShort())
            devices.setShort(offset + 2, usage.toShort())
            devices.setInt(offset + 4, target.first)
            devices.setPointer(offset + 8, Pointer.createConstant(target.second))
        }
        registered.size
    }

    override fun RegisterRawInputDevices(devices: Pointer, count: Int, size: Int): Int = host.lock.withLock {
        if (size != DEVICE_BYTES || count <= 0) return 0
        val requests = (0 until count).map { index ->
            val offset = index.toLong() * DEVICE_BYTES
            val usage = ((devices.getShort(offset).toInt() and 0xFFFF) shl 16) or (devices.getShort(offset + 2).toInt() and 0xFFFF)
            Triple(usage, devices.getInt(offset + 4), devices.getPointer(offset + 8)?.let(Pointer::nativeValue))
        }
        // The whole call fails when one record is wrong: a removal names no window, and a
        // background registration names a live one.
        val valid = requests.all { (_, flags, target) ->
            if (flags and RIDEV_REMOVE != 0) target == null
            else target?.let { it in host.windows } ?: (flags and RIDEV_INPUTSINK == 0)
        }
        if (!valid) return 0
        requests.forEach { (usage, flags, target) ->
            if (flags and RIDEV_REMOVE != 0) host.rawTargets.remove(usage) else host.rawTargets[usage] = flags to (target ?: 0L)
        }
        1
    }

    override fun GetRawInputData(input: Pointer, command: Int, buffer: Pointer?, size: IntByReference, headerSize: Int): Int = host.lock.withLock {
        val record = host.rawRecords[Pointer.nativeValue(input)] ?: return -1
        if (headerSize != HEADER_BYTES) return -1
        val length = when (command) {
            RID_INPUT -> record.size
            RID_HEADER -> HEADER_BYTES
            else -> return -1
        }
        if (buffer == null) { size.value = length; return 0 }
        if (size.value < length) return -1
        buffer.write(0, record, 0, length)
        length
    }

    override fun RegisterSuspendResumeNotification(recipient: Pointer, flags: Int): Pointer? = host.lock.withLock {
        val window = Pointer.nativeValue(recipient)
        // Only DEVICE_NOTIFY_WINDOW_HANDLE is served: the notices come as WM_POWERBROADCAST.
        if (flags != 0 || window !in host.windows) return null
        val handle = host.newHandle()
        host.powerWindows[handle] = window
        Pointer.createConstant(handle)
    }

    override fun UnregisterSuspendResumeNotification(handle: Pointer): Int = host.lock.withLock {
        if (host.powerWindows.remove(Pointer.nativeValue(handle)) != null) 1 else 0
    }

    private companion object {
        const val DEVICE_BYTES = 16
        const val HEADER_BYTES = 24
        const val RID_INPUT = 0x10000003
        const val RID_HEADER = 0x10000005
        const val ICON_BASE = 0x30000L
    }
}
