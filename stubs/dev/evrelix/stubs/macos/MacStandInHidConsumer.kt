package dev.evrelix.stubs.macos

import com.sun.jna.Pointer
import dev.evrelix.desktop.platform.macos.MacBridge
import java.util.concurrent.ConcurrentHashMap

/**
 * Stands in for the native bridge's HID consumer (an IOHIDManager on the keyboard's binary
 * elements): it opens on the main queue once HID access is granted, reports the keys already down
 * as kind 0, then each hardware key event as the event type it stands for (10 down, 11 up, 12
 * modifier change) with the element's token and uptime; without access it fails at ACCESS_START
 * with NOT_PERMITTED. Its status is the number of elements while open, -1 otherwise.
 */
internal class MacStandInHidConsumer(private val host: MacStandInHost) {
    private class Owner(val callback: MacBridge.ConsumerCallback, val failure: MacBridge.ConsumerFailureCallback, val generation: Long) {
        @Volatile var open = false
        @Volatile var stopped = false
    }

    private val owners = ConcurrentHashMap<Long, Owner>()

    fun start(callback: MacBridge.ConsumerCallback, failure: MacBridge.ConsumerFailureCallback, generation: Long): Pointer {
        val handle = host.handle()
        val owner = Owner(callback, failure, generation)
        owners[Pointer.nativeValue(handle)] = owner
        host.onMain {
            when {
                owner.stopped -> {}
                !host.inputAccess.hidGranted() -> failure.invoke(ACCESS_START, NOT_PERMITTED, host.continuousMs(), generation)
                else -> {
                    owner.open = true
                    host.input.heldKeys().forEach { callback.invoke(INITIAL, token(it), host.uptimeNs() / 1_000_000) }
                }
            }
        }
        return handle
    }

    fun status(handle: Pointer): Int = if (owners[Pointer.nativeValue(handle)]?.open == true) ELEMENTS else -1

    fun stop(handle: Pointer) {
        owners.remove(Pointer.nativeValue(handle))?.stopped = true
    }

    fun key(type: Int, code: Int, uptimeMs: Long) {
        // Read on the main queue, after any consumer opened before the key.
        host.onMain { owners.values.filter { it.open }.forEach { it.callback.invoke(type, token(code), uptimeMs) } }
    }

    private fun token(code: Int): Long = KEYBOARD_PAGE + code

    private companion object {
        const val INITIAL = 0
        const val ELEMENTS = 128
        const val ACCESS_START = 1
        const val NOT_PERMITTED = 2
        const val KEYBOARD_PAGE = 0x7_0000L
    }
}
