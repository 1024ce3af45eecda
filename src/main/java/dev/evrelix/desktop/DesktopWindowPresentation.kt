/*
 * Requested window state as an immutable value: a close hides the window when a tray exists and
 * otherwise minimizes it, while reopen or an error restores a visible, unminimized window.
 */
package dev.evrelix.desktop

internal data class DesktopWindowPresentation(
    val visible: Boolean,
    val minimized: Boolean,
) {
    fun closeRequested(trayPresent: Boolean): DesktopWindowPresentation {
        return if (trayPresent) copy(visible = false) else copy(minimized = true)
    }

    fun reopen(): DesktopWindowPresentation = copy(visible = true, minimized = false)

    fun showError(): DesktopWindowPresentation = copy(visible = true, minimized = false)
}
