/*
 * Decides the startup window action once per gate. next returns null until startup settles, then
 * marks the gate consumed and returns its decision. A userReopened call made before that forces
 * SHOW instead of hiding to the tray.
 */
package dev.evrelix.desktop

import dev.evrelix.desktop.runtime.DesktopLaunchReason
import dev.evrelix.desktop.runtime.DesktopStartupPresentation
import dev.evrelix.desktop.runtime.DesktopStartupResult

internal class DesktopStartupUiGate {
    private var consumed = false
    private var reopened = false

    fun userReopened() {
        reopened = true
    }

    fun next(
        reason: DesktopLaunchReason,
        startup: DesktopStartupResult,
        initialized: Boolean,
        traySupported: Boolean,
        monitoringAvailable: Boolean,
    ): StartupWindowDecision? {
        // Returns null without consuming while pending, or while Ready but not initialized, so a
        // later call can still decide.
        if (consumed || startup == DesktopStartupResult.Pending ||
            (startup is DesktopStartupResult.Ready && !initialized)
        ) return null
        consumed = true
        return when (startup) {
            DesktopStartupResult.Pending -> null
            is DesktopStartupResult.Stopped -> StartupWindowDecision.CLOSE_AFTER_CLEANUP
            is DesktopStartupResult.Failed -> StartupWindowDecision.SHOW
            is DesktopStartupResult.Ready ->
                if (!reopened &&
                    reason == DesktopLaunchReason.DESKTOP_LOGIN &&
                    startup.savedEnabled &&
                    startup.presentation == DesktopStartupPresentation.BACKGROUND_IF_TRAY &&
                    traySupported &&
                    monitoringAvailable
                ) {
                    StartupWindowDecision.HIDE_TO_TRAY
                } else {
                    StartupWindowDecision.SHOW
                }
        }
    }
}
