/*
 * Tracks the progress and outcome of a notification authorization refresh.
 */
package dev.evrelix.desktop.runtime

enum class DesktopNotificationQuery {
    IDLE,
    REFRESHING,
    TIMED_OUT,
    FAILED,
}
