/*
 * Models the startup outcome as Pending, Ready, Stopped or Failed; Ready carries the saved enabled
 * flag and presentation, Stopped a reason, Failed a reason and message.
 */
package dev.evrelix.desktop.runtime

/** Outcome of the desktop startup. */
sealed interface DesktopStartupResult {
    data object Pending : DesktopStartupResult

    data class Ready(
        val savedEnabled: Boolean,
        val presentation: DesktopStartupPresentation,
    ) : DesktopStartupResult

    data class Stopped(val reason: DesktopStopReason) : DesktopStartupResult

    data class Failed(
        val reason: DesktopStartupFailure,
        val message: String,
    ) : DesktopStartupResult
}
