package dev.evrelix.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState
import dev.evrelix.desktop.runtime.DesktopHostController
import java.awt.Window

// The GUI counts as eligible for input access only while its own window is visible, showing and focused.
internal fun updateInputAccessEligibility(
    initializedAndWritable: Boolean,
    visible: MutableState<Boolean>,
    windowState: WindowState,
    controller: DesktopHostController,
    exiting: MutableState<Boolean>,
    technicalClosing: MutableState<Boolean>,
    ownWindowState: MutableState<Window?>
) {
    // A missing window counts as ineligible, and showing alone is not enough: the window must also
    // hold focus.
    val eligible = initializedAndWritable &&
        visible.value &&
        !windowState.isMinimized &&
        !exiting.value &&
        !technicalClosing.value &&
        ownWindowState.value?.isShowing == true &&
        ownWindowState.value?.isActive == true
    controller.setInputAccessGuiEligible(eligible)
    // Notification access is refreshed only while the window qualifies.
    if (eligible) controller.refreshNotificationAccess()
}
