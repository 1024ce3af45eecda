/*
 * Records how an attempt to open notification settings was routed.
 */
package dev.evrelix.desktop.runtime

enum class DesktopNotificationSettingsRoute {
    NONE,
    TARGET_DISPATCHED,
    GENERIC_FALLBACK,
    FAILED,
}
