/*
 * Brings the window forward when a reopen request is newer than the last applied one. The request
 * is always logged first, then filtered on the calling thread, and the actual raise is deferred to
 * the AWT event queue.
 */
package dev.evrelix.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.window.WindowState
import java.awt.EventQueue
import java.awt.Window

internal fun applyReopenRequest(
    windowState: WindowState,
    diagnostics: DesktopWindowDiagnostics,
    diagnosticState: State<DesktopWindowDiagnosticState>,
    ownWindow: MutableState<Window?>,
    visible: MutableState<Boolean>,
    technicalClosing: MutableState<Boolean>,
    reopenSequence: MutableState<Long>,
    appliedReopenSequence: MutableState<Long>,
    exiting: MutableState<Boolean>,
) {
    diagnostics.record(
        DesktopWindowEvent.REQUESTED_VISIBILITY,
        diagnosticState.value,
        ownWindow.value,
    )
    val target = ownWindow.value ?: return
    // Example: with reopenSequence 3 and appliedReopenSequence 3 nothing is scheduled. If
    // reopenSequence is 4, the raise is queued.
    if (
        !visible.value ||
        windowState.isMinimized ||
        technicalClosing.value ||
        reopenSequence.value <= appliedReopenSequence.value
    ) {
        return
    }
    val requested = reopenSequence.value
    // The conditions are checked again here, adding exiting, an unchanged window object and an
    // unchanged sequence. A task whose request was superseded or whose window changed then does
    // nothing.
    EventQueue.invokeLater {
        if (
            ownWindow.value === target &&
            visible.value &&
            !windowState.isMinimized &&
            !technicalClosing.value &&
            !exiting.value &&
            reopenSequence.value == requested &&
            requested > appliedReopenSequence.value
        ) {
            bringDesktopWindowForward(target)
            // Storing the applied sequence makes later calls with the same value stop at the
            // earlier filter.
            appliedReopenSequence.value = requested
            diagnostics.record(
                DesktopWindowEvent.REOPEN_APPLIED,
                diagnosticState.value,
                target,
            )
        }
    }
}
