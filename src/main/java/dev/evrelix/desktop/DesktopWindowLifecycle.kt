/*
 * Hooks macOS app events to window actions and brings a window to the front. Each bind helper
 * returns null off macOS or when the platform refuses, and queues its callbacks on the AWT event
 * thread, where bringDesktopWindowForward must run.
 */
package dev.evrelix.desktop

import dev.evrelix.desktop.platform.macos.MacBridge
import java.awt.Desktop
import java.awt.EventQueue
import java.awt.Frame
import java.awt.Window

internal fun bindMacDesktopReopen(onReopen: () -> Unit): DesktopReopenBinding? {
    if (!System.getProperty("os.name").startsWith("Mac") || !Desktop.isDesktopSupported()) {
        return null
    }
    return try {
        val desktop = Desktop.getDesktop()
        // Yields null when reopen events aren't supported, so callers get no binding rather than a
        // listener that never fires.
        onReopen.takeIf {
            desktop.isSupported(Desktop.Action.APP_EVENT_REOPENED)
        }?.let {
            DesktopReopenBinding(
                register = desktop::addAppEventListener,
                remove = desktop::removeAppEventListener,
                dispatch = { action -> EventQueue.invokeLater(action) },
                onReopen = it,
            )
        }
    } catch (_: UnsupportedOperationException) {
        null
    } catch (_: SecurityException) {
        null
    }
}

internal fun bindMacNotificationTap(onTap: () -> Unit): DesktopNotificationTapBinding? {
    if (!System.getProperty("os.name").startsWith("Mac")) return null
    return try {
        DesktopNotificationTapBinding(
            bridge = MacBridge.load(),
            dispatch = { action -> EventQueue.invokeLater(action) },
            onTap = onTap,
        )
    } catch (_: Exception) {
        null
    } catch (_: LinkageError) {
        null
    }
}

internal fun bringDesktopWindowForward(window: Window) {
    check(EventQueue.isDispatchThread())
    (window as? Frame)?.let {
        // Clears only the iconified bit and keeps other state, e.g. ICONIFIED|MAXIMIZED_BOTH
        // becomes MAXIMIZED_BOTH.
        it.extendedState = it.extendedState and Frame.ICONIFIED.inv()
    }
    window.isVisible = true
    window.toFront()
    window.requestFocus()
}
