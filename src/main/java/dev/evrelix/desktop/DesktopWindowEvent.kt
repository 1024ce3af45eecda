/*
 * Window lifecycle moments passed to diagnostics and logged by their lowercased name.
 */
package dev.evrelix.desktop

internal enum class DesktopWindowEvent {
    BEFORE_CREATE,
    CREATED,
    REQUESTED_VISIBILITY,
    CLOSE_REQUESTED,
    SHOWN,
    HIDDEN,
    ICONIFIED,
    DEICONIFIED,
    REOPEN_REQUESTED,
    REOPEN_APPLIED,
    DISPOSING,
    DISPOSED,
    REOPEN_LISTENER_UNAVAILABLE,
}
