/*
 * Snapshot of requested visibility and minimization, tray presence, technical closing and startup
 * result.
 */
package dev.evrelix.desktop

import dev.evrelix.desktop.runtime.DesktopStartupResult

data class DesktopWindowDiagnosticState(
    val requestedVisible: Boolean,
    val requestedMinimized: Boolean,
    val trayPresent: Boolean,
    val technicalClosing: Boolean,
    val startup: DesktopStartupResult,
)
