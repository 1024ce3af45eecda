/*
 * Reasons a diagnostic run can end.
 */
package dev.evrelix.desktop.platform.macos

enum class MacDiagnosticEnd {
    DEADLINE, OFF, PAUSE, EXIT, HOST_CLOSE, SOURCE_UNAVAILABLE, SATURATION, IO_FAILURE
}
