/*
 * Names the three possible outcomes for the window at startup.
 */
package dev.evrelix.desktop

internal enum class StartupWindowDecision {
    SHOW,
    HIDE_TO_TRAY,
    CLOSE_AFTER_CLEANUP
}
