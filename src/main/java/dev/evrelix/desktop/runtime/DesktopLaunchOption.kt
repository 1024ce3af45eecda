/*
 * Sealed set of launch modes, so a when over them can cover every case without else; only Probe
 * and TestProfile carry data.
 */
package dev.evrelix.desktop.runtime

import dev.evrelix.desktop.platform.macos.MacDiagnosticScenario

sealed interface DesktopLaunchOption {
    data object Default : DesktopLaunchOption
    data object WindowsLogin : DesktopLaunchOption
    data class Probe(val argument: String) : DesktopLaunchOption
    data class TestProfile(
        val id: String,
        val diagnosticScenario: MacDiagnosticScenario? = null,
    ) : DesktopLaunchOption
}
