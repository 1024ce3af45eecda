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
    startupDelegate: State<DesktopStartupResult>,
    runtimeDelegate: State<DesktopRuntimeStatus>,
    engineStateDelegate: State<AppState>,
    visibleDelegate: MutableState<Boolean>,
    technicalClosingDelegate: MutableState<Boolean>
) {
    // next() may return null, which leaves visibility unchanged. The last argument is true only
    // with no startup error, an available engine and verified observation.
    val startupDecision = startupGate.next(
        launchReason,
        startupDelegate.value,
        runtimeDelegate.value.initialized,
        traySupported,
        reason == null &&
            engineStateDelegate.value.phase !is Phase.Unavailable &&
            runtimeDelegate.value.observationVerified
    )
    when (startupDecision) {
        StartupWindowDecision.SHOW -> visibleDelegate.value = true
        StartupWindowDecision.HIDE_TO_TRAY -> visibleDelegate.value = false
        StartupWindowDecision.CLOSE_AFTER_CLEANUP -> {
            // Set the technical-close flag before hiding, so the close handler waits for cleanup
            // instead of ignoring the request.
            technicalClosingDelegate.value = true
            visibleDelegate.value = false
        }
        null -> {}
    }
}
