/*
 * Writes one key=value line per window event, combining the requested startup, visibility,
 * minimize and tray state with what the attached AWT window reports; nothing is written unless
 * enabled.
 */
package dev.evrelix.desktop

import dev.evrelix.desktop.runtime.DesktopStartupResult
import java.awt.Frame
import java.awt.Window

internal class DesktopWindowDiagnostics(
    private val enabled: Boolean,
    private val output: (String) -> Unit = ::println,
) {
    private var lines = 0

    fun record(
        event: DesktopWindowEvent,
        state: DesktopWindowDiagnosticState,
        window: Window? = null,
    ) {
        // After 96 lines, later events are dropped silently; the counter is never reset, so the
        // cap covers the instance's whole life.
        if (!enabled || lines >= MAX_DIAGNOSTIC_LINES) return
        lines += 1
        // Reduces the startup result to its variant name and drops any payload.
        val startupState = when (state.startup) {
            DesktopStartupResult.Pending -> "pending"
            is DesktopStartupResult.Ready -> "ready"
            is DesktopStartupResult.Stopped -> "stopped"
            is DesktopStartupResult.Failed -> "failed"
        }
        output(
            "desktop_window event=${event.name.lowercase()} " +
                "startup=$startupState requested_visible=${state.requestedVisible} " +
                "requested_minimized=${state.requestedMinimized} tray=${state.trayPresent} " +
                "technical_closing=${state.technicalClosing} attached=${window != null} " +
                "native_visible=${window?.isVisible == true} showing=${window?.isShowing == true} " +
                "displayable=${window?.isDisplayable == true} focused=${window?.isFocused == true} " +
                "iconified=${window is Frame && window.extendedState and Frame.ICONIFIED != 0}",
        )
    }

    private companion object {
        const val MAX_DIAGNOSTIC_LINES = 96
    }
}
