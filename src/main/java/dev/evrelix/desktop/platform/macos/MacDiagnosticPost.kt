/*
 * Three post states, with UNCERTAIN as a third value beside POSTED and NOT_POSTED.
 */
package dev.evrelix.desktop.platform.macos

internal enum class MacDiagnosticPost {
    POSTED,
    NOT_POSTED,
    UNCERTAIN
}
