/*
 * Attempts a confirmed exit. On success it closes the controller and quits; otherwise it stays
 * open and reports the failure on the status page.
 */
package dev.evrelix.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.ApplicationScope
import dev.evrelix.desktop.runtime.DesktopHostController
import dev.evrelix.ui.EvreLixPage

internal suspend fun requestExit(
    controller: DesktopHostController,
    application: ApplicationScope,
    showPage: (EvreLixPage) -> Unit,
    exiting: MutableState<Boolean>,
    exitFailure: MutableState<String?>
) {
    if (controller.exit()) {
        controller.close()
        application.exitApplication()
    } else {
        // Resetting the flag restores input access eligibility, which stays false while exiting is
        // true.
        exiting.value = false
        exitFailure.value = "Не удалось подтвердить сохранение выключения. Приложение осталось открытым; данные не сброшены."
        showPage(EvreLixPage.STATUS)
    }
}
