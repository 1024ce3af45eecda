/*
 * Answers a pending input-access request and posts the resulting status back to the controller,
 * tagged with the request's cancellation epoch.
 */
package dev.evrelix.desktop.runtime

import dev.evrelix.desktop.runtime.DesktopHostController.Message

internal suspend fun DesktopHostController.answerInputAccessRequest(
    activePlatform: DesktopPlatformAdapter,
    message: Message.RequestInputAccess,
    enabled: Boolean,
) {
    // A request stays current only until stop is requested, the input GUI stops being eligible or
    // the access-request epoch moves on; the platform receives this check so it can re-test it
    // while waiting.
    val stillEligible = {
        !stopRequested.get() && inputGuiEligible.get() &&
            message.cancellationEpoch == accessRequestEpoch.get()
    }
    val status = if (stillEligible()) {
        activePlatform.requestInputAccess(
            message.automatic,
            automaticInputRequests,
            enabled,
            stillEligible,
        )
    } else {
        // A stale request only reads the present status and never prompts.
        activePlatform.inputAccessStatus()
    }
    messages.trySend(
        Message.InputAccessResult(
            status,
            message.cancellationEpoch,
        ),
    )
}
