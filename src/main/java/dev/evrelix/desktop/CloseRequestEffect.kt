package dev.evrelix.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.ApplicationScope
import dev.evrelix.desktop.runtime.DesktopCloseResult
import dev.evrelix.desktop.runtime.DesktopHostController

suspend fun handleCloseRequest(
    controller: DesktopHostController,
    applicationScope: ApplicationScope,
    technicalClosingDelegate: MutableState<Boolean>,
    startupCloseFailureDelegate: MutableState<String?>,
    visibleDelegate: MutableState<Boolean>
) {
    // This acts only on closes started by the startup decision. Ordinary close requests are
    // ignored here.
    if (!technicalClosingDelegate.value) return
    when (controller.awaitClosed()) {
        DesktopCloseResult.CLOSED -> applicationScope.exitApplication()
        DesktopCloseResult.CLEANUP_INCOMPLETE -> {
            // Clearing the flag stops later close requests from awaiting cleanup again. The window
            // is reshown with the failure message.
            technicalClosingDelegate.value = false
            startupCloseFailureDelegate.value =
                "Не удалось подтвердить завершение помощника после запуска. Автоматический учёт недоступен; данные не сброшены."
            visibleDelegate.value = true
        }
    }
}
