package dev.evrelix.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState

fun revealStartupError(
    reason: String?,
    windowState: WindowState,
    technicalClosingDelegate: MutableState<Boolean>,
    exitingDelegate: MutableState<Boolean>,
    visibleDelegate: MutableState<Boolean>
) {
    // The error is not shown while a technical close or an exit is in progress.
    if (reason != null && !technicalClosingDelegate.value && !exitingDelegate.value) {
        val revealed = DesktopWindowPresentation(visibleDelegate.value, windowState.isMinimized).showError()
        visibleDelegate.value = revealed.visible
        windowState.isMinimized = revealed.minimized
    }
}
