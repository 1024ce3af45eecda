/*
 * Tracks focus and minimize changes of one Compose window. Each callback bumps the input-access
 * revision counter. Deactivation and iconify first clear input-access GUI eligibility on the
 * controller, while activation and deiconify never set it back to true here. Only iconify and
 * deiconify are recorded to diagnostics.
 */
package dev.evrelix.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.awt.ComposeWindow
import dev.evrelix.desktop.runtime.DesktopHostController
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

internal class WindowStateListener(
    private val inputAccessWindowRevision: MutableState<Int>,
    private val controller: DesktopHostController,
    private val diagnostics: DesktopWindowDiagnostics,
    private val target: ComposeWindow,
    private val diagnosticState: State<DesktopWindowDiagnosticState>,
) : WindowAdapter() {
    override fun windowActivated(event: WindowEvent) {
        inputAccessWindowRevision.value += 1
    }

    override fun windowDeactivated(event: WindowEvent) {
        controller.setInputAccessGuiEligible(false)
        inputAccessWindowRevision.value += 1
    }

    override fun windowIconified(event: WindowEvent) {
        diagnostics.record(
            DesktopWindowEvent.ICONIFIED,
            diagnosticState.value,
            target,
        )
        controller.setInputAccessGuiEligible(false)
        inputAccessWindowRevision.value += 1
    }

    override fun windowDeiconified(event: WindowEvent) {
        diagnostics.record(
            DesktopWindowEvent.DEICONIFIED,
            diagnosticState.value,
            target,
        )
        inputAccessWindowRevision.value += 1
    }
}
