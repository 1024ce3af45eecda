/*
 * Refreshes the displayed time from the controller once, but only while the window is marked
 * visible and not minimized. Otherwise the previous value stays in place.
 */
package dev.evrelix.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState
import dev.evrelix.core.TimePoint
import dev.evrelix.desktop.runtime.DesktopHostController

internal fun updateDisplayNowIfVisible(
    windowState: WindowState,
    controller: DesktopHostController,
    visible: MutableState<Boolean>,
    displayNow: MutableState<TimePoint>,
) {
    if (!visible.value || windowState.isMinimized) {
        return
    }

    displayNow.value = controller.now()
}
