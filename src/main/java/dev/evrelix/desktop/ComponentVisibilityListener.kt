/*
 * Handles AWT show and hide events for one Compose window. Each event is recorded to diagnostics
 * with the current diagnostic state, and the input-access revision counter is bumped so Compose
 * readers of that state re-run.
 */
package dev.evrelix.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.awt.ComposeWindow
import dev.evrelix.desktop.runtime.DesktopHostController
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

internal class ComponentVisibilityListener(
    private val diagnostics: DesktopWindowDiagnostics,
    private val target: ComposeWindow,
    private val diagnosticState: State<DesktopWindowDiagnosticState>,
    private val inputAccessWindowRevision: MutableState<Int>,
    private val controller: DesktopHostController,
) : ComponentAdapter() {
    override fun componentShown(event: ComponentEvent) {
        diagnostics.record(
            DesktopWindowEvent.SHOWN,
            diagnosticState.value,
            target,
        )
        inputAccessWindowRevision.value += 1
    }

    override fun componentHidden(event: ComponentEvent) {
        diagnostics.record(
            DesktopWindowEvent.HIDDEN,
            diagnosticState.value,
            target,
        )
        // Eligibility is cleared before the revision bump, so anything reacting to the new
        // revision already sees it as false.
        controller.setInputAccessGuiEligible(false)
        inputAccessWindowRevision.value += 1
    }
}
