/*
 * Completes a technical close: it waits for the controller to report the outcome, exits on a clean
 * close, and otherwise reopens the window with a failure message.
 */
package dev.evrelix.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.ApplicationScope
import dev.evrelix.desktop.runtime.DesktopCloseResult
import dev.evrelix.desktop.runtime.DesktopHostController

suspend fun handleCloseRequest(
    controller: DesktopHostController,
    applicationScope: ApplicationScope,
    technicalClosing: MutableState<Boolean>,
    startupCloseFailure: MutableState<String?>,
    visible: MutableState<Boolean>
) {
    // Returns at once unless a technical close is pending, so awaitClosed is never reached
    // otherwise.
    if (!technicalClosing.value) return
    when (controller.awaitClosed()) {
        DesktopCloseResult.CLOSED -> applicationScope.exitApplication()
        DesktopCloseResult.CLEANUP_INCOMPLETE -> {
            // Clearing the flag re-enables revealStartupError, which skips while it is set.
            technicalClosing.value = false
            startupCloseFailure.value =
                "Не удалось подтвердить завершение помощника после запуска. Автоматический учёт недоступен; данные не сброшены."
            visible.value = true
        }
    }
}
