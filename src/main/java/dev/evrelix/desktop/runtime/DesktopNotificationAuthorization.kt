/*
 * Lists the notification authorization states a platform sample can report.
 */
package dev.evrelix.desktop.runtime

enum class DesktopNotificationAuthorization {
    NOT_DETERMINED,
    DENIED,
    AUTHORIZED,
    PROVISIONAL,
    UNKNOWN,
}
