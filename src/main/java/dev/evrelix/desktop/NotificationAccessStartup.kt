/*
 * At startup, asks the native macOS bridge to request notification permission. It does so only
 * when the runtime is initialized and reports authorization as NOT_DETERMINED.
 */
package dev.evrelix.desktop

import androidx.compose.runtime.State
import dev.evrelix.desktop.platform.macos.MacBridge
import dev.evrelix.desktop.runtime.DesktopRuntimeStatus
import dev.evrelix.desktop.runtime.DesktopNotificationAuthorization
import kotlinx.coroutines.delay

internal suspend fun requestNotificationAccessOnStartup(
    runtime: State<DesktopRuntimeStatus>,
) {
    if (!runtime.value.initialized) {
        return
    }

    val notificationAccess = runtime.value.notificationAccess
    // A null notificationAccess also compares unequal, so a missing status returns early instead
    // of prompting.
    if (notificationAccess?.authorization != DesktopNotificationAuthorization.NOT_DETERMINED) {
        return
    }

    // Waits 2_000 ms before requesting. Cancelling the calling coroutine during this wait skips
    // the request entirely.
    delay(STARTUP_NOTIFICATION_REQUEST_DELAY_MILLIS)
    NotifyDebug.log("startup: notification status not_determined -> request now")

    // Failures of the native request are ignored.
    runCatching {
        MacBridge.load().eb_notification_request_now()
    }
}

private const val STARTUP_NOTIFICATION_REQUEST_DELAY_MILLIS = 2_000L
