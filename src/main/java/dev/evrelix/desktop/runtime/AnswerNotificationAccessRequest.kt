/*
 * Answers a pending notification-access request and posts the resulting status back to the
 * controller, tagged with the request's cancellation epoch.
 */
package dev.evrelix.desktop.runtime

import dev.evrelix.desktop.runtime.DesktopHostController.Message

internal suspend fun DesktopHostController.answerNotificationAccessRequest(
    activePlatform: DesktopPlatformAdapter,
    enabled: Boolean,
    message: Message.RequestNotificationAccess,
) {
    // A request stays current only until stop is requested, the input GUI stops being eligible or
    // the access-request epoch moves on; the platform receives this check to re-test it.
    val stillEligible = {
        !stopRequested.get() && inputGuiEligible.get() &&
            message.cancellationEpoch == accessRequestEpoch.get()
    }
    val status = if (stillEligible()) {
        activePlatform.requestNotificationAccess(
            enabled,
            notificationRequestsAllowed,
            stillEligible,
        )
    } else {
        // A stale request only reads the present status and never prompts.
        activePlatform.notificationAccessStatus()
    }
    messages.trySend(
        Message.NotificationAccessResult(
            status,
            message.cancellationEpoch,
        ),
    )
}
