/*
 * Names the notification access action in progress, or how it ended.
 */
package dev.evrelix.desktop.runtime

enum class DesktopNotificationOperation {
    IDLE,
    REQUESTING,
    PENDING_AFTER_TIMEOUT,
    OPENING_SETTINGS,
    FAILED,
}
