/*
 * Outcome of sending a test notification: accepted, refused or unknown.
 */
package dev.evrelix.desktop.runtime

enum class DesktopNotificationTestResult {
    ACCEPTED,
    REFUSED,
    UNKNOWN,
}
