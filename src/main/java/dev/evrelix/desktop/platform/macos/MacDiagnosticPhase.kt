/*
 * Enumerates eleven diagnostic phases, from OFF to WAITING_RETURN, with no transitions defined
 * here.
 */
package dev.evrelix.desktop.platform.macos

internal enum class MacDiagnosticPhase {
    OFF,
    PAUSED,
    UNAVAILABLE,
    WORKING,
    SELF_REST,
    REMINDER_PENDING,
    PREPARING,
    WINDOW_OPEN,
    AWAIT_CANDIDATE,
    RESPONSE_REST,
    WAITING_RETURN
}
