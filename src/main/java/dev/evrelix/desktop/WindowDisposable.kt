/*
 * Tears down a window's setup when its Compose effect is disposed, covering listeners, input
 * access, the stored window and diagnostics.
 */
package dev.evrelix.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.awt.ComposeWindow
import dev.evrelix.desktop.runtime.DesktopHostController
import java.awt.EventQueue
import java.awt.Window
import java.awt.event.ComponentListener
import java.awt.event.WindowListener

internal class WindowDisposable(
    private val target: ComposeWindow,
    private val componentListener: ComponentListener,
    private val windowListener: WindowListener,
    private val controller: DesktopHostController,
    private val diagnostics: DesktopWindowDiagnostics,
    private val ownWindowState: MutableState<Window?>,
    private val diagnosticState: State<DesktopWindowDiagnosticState>
) : DisposableEffectResult {
    override fun dispose() {
        // Detaching first stops window events from being handled during teardown.
        target.removeComponentListener(componentListener)
        target.removeWindowListener(windowListener)
        controller.setInputAccessGuiEligible(false)
        // With a null window, updateInputAccessEligibility computes false if it runs again.
        ownWindowState.value = null
        diagnostics.record(DesktopWindowEvent.DISPOSING, diagnosticState.value, target)
        // The DISPOSING record uses the current state now; DisposeReporter is queued to run after
        // pending AWT events.
        EventQueue.invokeLater(DisposeReporter(diagnostics, target, diagnosticState))
    }
}
