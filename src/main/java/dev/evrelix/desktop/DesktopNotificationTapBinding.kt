/*
 * Registers a macOS notification-tap callback on the bridge, if one is given. Each tap is handed
 * to dispatch, and onTap runs there unless the binding is closed.
 */
package dev.evrelix.desktop

import dev.evrelix.desktop.platform.macos.MacBridge
import java.util.concurrent.atomic.AtomicBoolean

internal class DesktopNotificationTapBinding(
    bridge: MacBridge?,
    private val dispatch: (() -> Unit) -> Unit,
    private val onTap: () -> Unit,
) : AutoCloseable {
    private val closed = AtomicBoolean(false)

    // Held so the callback stays reachable while the native side references it.
    private val tapCallback =
        bridge?.let {
            MacBridge.NotificationTapCallback {
                dispatch {
                    if (!closed.get()) onTap()
                }
            }.also { callback ->
                it.eb_notification_set_tap_callback(callback)
            }
        }

    /**
     * Only sets the flag; the native callback stays registered, so later taps still reach dispatch
     * but skip onTap.
     */
    override fun close() {
        closed.set(true)
    }
}
