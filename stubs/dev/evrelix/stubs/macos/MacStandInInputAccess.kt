/*
 * Keeps listen and HID access under the instance lock, and set() changes both together. action()
 * answers each stage by queuing the callback on the host's main queue with the state read at that
 * moment.
 */
package dev.evrelix.stubs.macos

import dev.evrelix.desktop.platform.macos.MacBridge

/**
 * Stands in for macOS input monitoring access: listen access as CGPreflightListenEventAccess
 * reports it, HID access as IOHIDCheckAccess does (-1 undetermined, 0 denied, 1 granted), and the
 * bridge's access actions (0 request, 1 open System Settings) answered through their callback
 * with the stage codes the bridge uses. As on macOS, the request prompt does not wait for the
 * person: it returns at once, and access stays denied until it is turned on in System Settings.
 */
internal class MacStandInInputAccess(private val host: MacStandInHost) {
    private var listen = false
    private var hid = UNDETERMINED
    private var prompted = false

    @Volatile var prompts = 0
        private set
    @Volatile var settingsOpened = 0
        private set

    @Synchronized
    fun listenGranted(): Boolean = listen

    @Synchronized
    fun hidAccess(): Int = hid

    fun hidGranted(): Boolean = hidAccess() == GRANTED

    @Synchronized
    fun set(granted: Boolean) {
        listen = granted
        hid = if (granted) GRANTED else DENIED
    }

    @Synchronized
    fun action(action: Int, generation: Long, callback: MacBridge.InputAccessCallback) {
        // The state and time are read when each stage happens; the main queue delivers them in order.
        fun reply(stage: Int, returned: Boolean = false) {
            val cg = if (listen) 1 else 0
            val access = hid
            val at = host.continuousMs()
            host.onMain { callback.invoke(stage, if (returned) 1 else 0, cg, access, at) }
        }
        when {
            generation != host.accessGeneration() -> reply(CANCELLED)
            !host.guiEligible -> reply(GUI_NOT_READY)
            action == REQUEST -> when {
                listen && hid == GRANTED -> reply(ALREADY_GRANTED, true)
                hid == DENIED -> reply(EXISTING_DENIAL)
                prompted -> reply(ALREADY_REQUESTED)
                else -> {
                    // On a first request from undetermined, API_BEFORE carries access -1 and
                    // API_RETURN carries access 0.
                    reply(API_BEFORE)
                    prompted = true
                    prompts++
                    println("input monitoring prompt shown")
                    // The request returns false: access is off until turned on in System Settings.
                    hid = DENIED
                    reply(API_RETURN)
                }
            }
            action == OPEN_SETTINGS -> {
                settingsOpened++
                println("System Settings opened: input monitoring")
                reply(SETTINGS_OPENED)
            }
            else -> reply(SETTINGS_FAILED)
        }
    }

    private companion object {
        const val UNDETERMINED = -1
        const val DENIED = 0
        const val GRANTED = 1
        const val REQUEST = 0
        const val OPEN_SETTINGS = 1
        const val API_BEFORE = 1
        const val API_RETURN = 2
        const val ALREADY_GRANTED = 3
        const val ALREADY_REQUESTED = 4
        const val SETTINGS_OPENED = 5
        const val SETTINGS_FAILED = 6
        const val GUI_NOT_READY = 7
        const val EXISTING_DENIAL = 8
        const val CANCELLED = 9
    }
}
