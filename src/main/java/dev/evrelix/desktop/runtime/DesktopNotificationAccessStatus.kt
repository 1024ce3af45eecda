/*
 * Holds one immutable snapshot of notification access: the authorization last sampled, the query
 * and operation in progress, the settings route taken and whether a prompt was tried. Every field
 * defaults to an unknown, idle state.
 */
package dev.evrelix.desktop.runtime

data class DesktopNotificationAccessStatus(
    val authorization: DesktopNotificationAuthorization = DesktopNotificationAuthorization.UNKNOWN,
    val query: DesktopNotificationQuery = DesktopNotificationQuery.IDLE,
    val sampledAtMonotonic: Long? = null,
    val querySequence: Long = 0,
    val fresh: Boolean = false,
    val operation: DesktopNotificationOperation = DesktopNotificationOperation.IDLE,
    val settingsRoute: DesktopNotificationSettingsRoute = DesktopNotificationSettingsRoute.NONE,
    val permissionPromptAttempted: Boolean = false,
) {
    // Null when the sample is stale or the authorization is unknown.
    val permissionGranted: Boolean?
        get() =
            if (!fresh) {
                null
            } else when (authorization) {
                // Provisional authorization counts as granted, so a fresh PROVISIONAL sample
                // yields true.
                DesktopNotificationAuthorization.AUTHORIZED,
                DesktopNotificationAuthorization.PROVISIONAL,
                -> true
                // A fresh NOT_DETERMINED sample yields false, not null; among fresh samples only
                // UNKNOWN stays undecided.
                DesktopNotificationAuthorization.NOT_DETERMINED,
                DesktopNotificationAuthorization.DENIED,
                -> false
                DesktopNotificationAuthorization.UNKNOWN -> null
            }
}
