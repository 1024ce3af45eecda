/*
 * Runs the platform's test notification and posts its result to the controller's message channel.
 * The result is UNKNOWN when the platform returns null or throws an Exception or a LinkageError.
 */
package dev.evrelix.desktop.runtime

import dev.evrelix.desktop.runtime.DesktopHostController.Message
import java.util.concurrent.CancellationException

internal suspend fun DesktopHostController.sendNotificationTest(activePlatform: DesktopPlatformAdapter) = messages.trySend(
    Message.NotificationTestResult(
        try {
            activePlatform.sendTestNotification() ?: DesktopNotificationTestResult.UNKNOWN
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            DesktopNotificationTestResult.UNKNOWN
        } catch (error: LinkageError) {
            DesktopNotificationTestResult.UNKNOWN
        },
    ),
)
