/*
 * Feeds the current startup, runtime and engine state into the startup gate and applies its window
 * decision to the visibility flags.
 */
package dev.evrelix.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import dev.evrelix.core.AppState
import dev.evrelix.core.Phase
import dev.evrelix.desktop.runtime.DesktopLaunchReason
import dev.evrelix.desktop.runtime.DesktopRuntimeStatus
import dev.evrelix.desktop.runtime.DesktopStartupResult

internal fun applyStartupWindowDecision(
    startupGate: DesktopStartupUiGate,
    launchReason: DesktopLaunchReason,
    traySupported: Boolean,
    reason: String?,
    startup: State<DesktopStartupResult>,
    runtime: State<DesktopRuntimeStatus>,
    engineState: State<AppState>,
    visible: MutableState<Boolean>,
    technicalClosing: MutableState<Boolean>
) {
    // The last argument is true only when there is no error reason, the engine phase is not
    // Unavailable and the runtime's observation is verified.
    val startupDecision = startupGate.next(
        launchReason,
        startup.value,
        runtime.value.initialized,
        traySupported,
        reason == null &&
            engineState.value.phase !is Phase.Unavailable &&
            runtime.value.observationVerified
    )
    when (startupDecision) {
        StartupWindowDecision.SHOW -> visible.value = true
        StartupWindowDecision.HIDE_TO_TRAY -> visible.value = false
        StartupWindowDecision.CLOSE_AFTER_CLEANUP -> {
            // Setting technicalClosing is what lets handleCloseRequest go on to await the
            // controller and exit.
            technicalClosing.value = true
            visible.value = false
        }
        // A null decision leaves the window state unchanged.
        null -> {}
    }
}
