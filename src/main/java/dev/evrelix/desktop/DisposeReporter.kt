/*
 * Records a DISPOSED diagnostic event for one window when run. It reads the diagnostic state at
 * run time rather than at construction, so the entry shows the state current at disposal.
 */
package dev.evrelix.desktop

import androidx.compose.runtime.State
import androidx.compose.ui.awt.ComposeWindow

internal class DisposeReporter(
    private val diagnostics: DesktopWindowDiagnostics,
    private val target: ComposeWindow,
    private val diagnosticState: State<DesktopWindowDiagnosticState>,
) : Runnable {
    override fun run() {
        diagnostics.record(
            DesktopWindowEvent.DISPOSED,
            diagnosticState.value,
            target,
        )
    }
}
