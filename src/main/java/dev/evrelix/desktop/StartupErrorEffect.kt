/*
 * Brings the window forward to show a startup error, unless the app is already closing or exiting.
 */
package dev.evrelix.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState

fun revealStartupError(
    reason: String?,
    windowState: WindowState,
    technicalClosing: MutableState<Boolean>,
    exiting: MutableState<Boolean>,
    visible: MutableState<Boolean>
) {
    if (reason != null && !technicalClosing.value && !exiting.value) {
        // The presentation model works out the new visible and minimized pair from the current
        // one.
        val revealed = DesktopWindowPresentation(visible.value, windowState.isMinimized).showError()
        visible.value = revealed.visible
        windowState.isMinimized = revealed.minimized
    }
}
