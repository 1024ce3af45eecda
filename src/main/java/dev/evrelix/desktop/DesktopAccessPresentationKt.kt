@file:JvmName("DesktopAccessPresentationKt")

package dev.evrelix.desktop

import dev.evrelix.desktop.runtime.DesktopNotificationAccessStatus
import dev.evrelix.desktop.runtime.DesktopNotificationAuthorization
import dev.evrelix.desktop.runtime.DesktopNotificationOperation
import dev.evrelix.desktop.runtime.DesktopNotificationQuery
import dev.evrelix.desktop.runtime.DesktopNotificationSettingsRoute
import dev.evrelix.desktop.runtime.DesktopNotificationTestResult
import dev.evrelix.desktop.runtime.DesktopRuntimeStatus
import dev.evrelix.ui.AccessRequestTarget
import dev.evrelix.ui.AccessRequestUi

/**
 * The input part is always built. The notification part is built only when the helper is enabled,
 * the runtime is initialized without failure, and notification access has been reported.
 */
internal fun desktopAccessPresentation(
    runtime: DesktopRuntimeStatus,
    helperEnabled: Boolean,
): DesktopAccessPresentation {
    // Input is computed before the early returns, so a disabled or failed runtime still gets its
    // input presentation.
    val input = desktopInputAccessPresentation(runtime, helperEnabled)
    if (!helperEnabled || !runtime.initialized || runtime.failure != null) {
        return DesktopAccessPresentation(input)
    }
    // Null access means no notification status is reported yet, so only input is returned.
    val access = runtime.notificationAccess ?: return DesktopAccessPresentation(input)
    return DesktopAccessPresentation(
        input = input,
        notification = notificationPresentation(access, runtime),
    )
}

/**
 * Checks run in a fixed priority and the first match wins: an operation in flight, then a refresh,
 * then stale or UNKNOWN status, then an already attempted prompt while still NOT_DETERMINED, and
 * last the authorization itself. For example, a DENIED authorization during REFRESHING still
 * yields the refreshing notice with no action.
 */
private fun notificationPresentation(
    access: DesktopNotificationAccessStatus,
    runtime: DesktopRuntimeStatus,
): DesktopNotificationPresentation {
    val target = AccessRequestTarget.NOTIFICATIONS
    // While a request, a post-timeout wait or settings opening is in progress, only a notice is
    // returned and no action is offered.
    if (access.operation in setOf(
            DesktopNotificationOperation.REQUESTING,
            DesktopNotificationOperation.PENDING_AFTER_TIMEOUT,
            DesktopNotificationOperation.OPENING_SETTINGS,
        )
    ) {
        return DesktopNotificationPresentation(
            "\u0416\u0434\u0451\u043c \u043e\u0442\u0432\u0435\u0442 \u043f\u043e " +
                "\u043d\u0430\u043f\u043e\u043c\u0438\u043d\u0430\u043d\u0438\u044f\u043c. " +
                "\u0423\u0447\u0451\u0442 \u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0430\u0435\u0442\u0441\u044f.",
        )
    }
    // A refresh also returns a notice with no action. Being checked after in-flight operations, it
    // never replaces their notice.
    if (access.query == DesktopNotificationQuery.REFRESHING) {
        return DesktopNotificationPresentation(
            "\u041f\u0440\u043e\u0432\u0435\u0440\u044f\u0435\u043c \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f. " +
                "\u0423\u0447\u0451\u0442 \u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0430\u0435\u0442\u0441\u044f.",
        )
    }
    // A pending test overrides any stored test result. Otherwise the last result's notice is used,
    // or null when none is recorded.
    val testNotice = when {
        runtime.notificationTestPending ->
            "\u041e\u0442\u043f\u0440\u0430\u0432\u043b\u044f\u0435\u043c \u0442\u0435\u0441\u0442\u043e\u0432\u043e\u0435 " +
                "\u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u0435. \u0423\u0447\u0451\u0442 " +
                "\u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0430\u0435\u0442\u0441\u044f."
        else -> notificationResultNotice(runtime)
    }
    // Stale or UNKNOWN status offers a CHECK action rather than REQUEST_OR_SETTINGS. A test
    // notice, when present, replaces the fallback text.
    if (!access.fresh || access.authorization == DesktopNotificationAuthorization.UNKNOWN) {
        return DesktopNotificationPresentation(
            testNotice ?: FALLBACK_STATUS_NOTICE,
            notificationAction(
                target,
                "\u041f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u043d\u0430\u043f\u043e\u043c\u0438\u043d\u0430\u043d\u0438\u044f",
                "\u041f\u0440\u043e\u0432\u0435\u0440\u0438\u043c \u0442\u0435\u043a\u0443\u0449\u0438\u0439 " +
                    "\u0441\u0442\u0430\u0442\u0443\u0441 \u0431\u0435\u0437 \u0441\u0438\u0441\u0442\u0435\u043c\u043d\u043e\u0433\u043e " +
                    "\u0437\u0430\u043f\u0440\u043e\u0441\u0430 \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u044f.",
                "\u041f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u0434\u043e\u0441\u0442\u0443\u043f",
            ),
            DesktopNotificationActionKind.CHECK,
        )
    }
    // Once a prompt has been attempted and status is still NOT_DETERMINED, CHECK is offered
    // instead of the REQUEST_OR_SETTINGS action of the plain NOT_DETERMINED branch.
    if (
        access.authorization == DesktopNotificationAuthorization.NOT_DETERMINED &&
        access.permissionPromptAttempted
    ) {
        return DesktopNotificationPresentation(
            testNotice ?: PROMPT_PENDING_NOTICE,
            notificationAction(
                target,
                "\u041f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u043d\u0430\u043f\u043e\u043c\u0438\u043d\u0430\u043d\u0438\u044f",
                "\u041f\u0440\u043e\u0432\u0435\u0440\u0438\u043c \u0442\u0435\u043a\u0443\u0449\u0438\u0439 " +
                    "\u0441\u0442\u0430\u0442\u0443\u0441 \u0431\u0435\u0437 \u043f\u043e\u0432\u0442\u043e\u0440\u043d\u043e\u0433\u043e " +
                    "\u0441\u0438\u0441\u0442\u0435\u043c\u043d\u043e\u0433\u043e \u0437\u0430\u043f\u0440\u043e\u0441\u0430.",
                "\u041f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u0434\u043e\u0441\u0442\u0443\u043f",
            ),
            DesktopNotificationActionKind.CHECK,
        )
    }
    // From here access is fresh and no operation or refresh is in progress.
    return when (access.authorization) {
        // The notice may be null here, because this branch has no fallback text and shows only the
        // request action.
        DesktopNotificationAuthorization.NOT_DETERMINED -> DesktopNotificationPresentation(
            testNotice,
            notificationAction(
                target,
                "\u0420\u0430\u0437\u0440\u0435\u0448\u0438\u0442\u044c \u043d\u0430\u043f\u043e\u043c\u0438\u043d\u0430\u043d\u0438\u044f",
                "\u0423\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f \u043f\u043e\u043c\u043e\u0433\u0443\u0442 " +
                    "\u043d\u0435 \u043f\u0440\u043e\u043f\u0443\u0441\u0442\u0438\u0442\u044c " +
                    "\u043f\u0435\u0440\u0435\u0440\u044b\u0432 \u0438 \u0443\u0437\u043d\u0430\u0442\u044c, " +
                    "\u043a\u043e\u0433\u0434\u0430 \u043e\u0442\u0434\u044b\u0445 \u0437\u0430\u043a\u043e\u043d\u0447\u0438\u0442\u0441\u044f. " +
                    "\u0423\u0447\u0451\u0442 \u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u0441\u044f " +
                    "\u0438 \u0431\u0435\u0437 \u043d\u0438\u0445.",
                "\u0420\u0430\u0437\u0440\u0435\u0448\u0438\u0442\u044c \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f",
            ),
            DesktopNotificationActionKind.REQUEST_OR_SETTINGS,
        )
        // The fixed denied notice is joined with the test notice. filterNotNull drops a missing
        // test notice, and distinct keeps identical text from appearing twice.
        DesktopNotificationAuthorization.DENIED -> DesktopNotificationPresentation(
            listOf(
                "\u041d\u0430\u043f\u043e\u043c\u0438\u043d\u0430\u043d\u0438\u044f " +
                    "\u0432\u044b\u043a\u043b\u044e\u0447\u0435\u043d\u044b " +
                    "\u2014 \u0443\u0447\u0451\u0442 \u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0430\u0435\u0442\u0441\u044f.",
                testNotice,
            ).filterNotNull().distinct().joinToString(" "),
            notificationAction(
                target,
                "\u041d\u0430\u043f\u043e\u043c\u0438\u043d\u0430\u043d\u0438\u044f \u0432\u044b\u043a\u043b\u044e\u0447\u0435\u043d\u044b",
                if (
                    access.settingsRoute == DesktopNotificationSettingsRoute.GENERIC_FALLBACK ||
                    access.settingsRoute == DesktopNotificationSettingsRoute.FAILED
                ) {
                    "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u044c " +
                        "\u043d\u0443\u0436\u043d\u044b\u0439 \u0440\u0430\u0437\u0434\u0435\u043b \u0430\u0432\u0442\u043e\u043c\u0430\u0442\u0438\u0447\u0435\u0441\u043a\u0438. " +
                        "\u0412 \u0421\u0438\u0441\u0442\u0435\u043c\u043d\u044b\u0445 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430\u0445 " +
                        "\u043d\u0430\u0439\u0434\u0438 EvreLix \u0432 \u0440\u0430\u0437\u0434\u0435\u043b\u0435 " +
                        "\u00ab\u0423\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f\u00bb."
                } else {
                    "\u0412 \u0421\u0438\u0441\u0442\u0435\u043c\u043d\u044b\u0445 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430\u0445 \u043e\u0442\u043a\u0440\u043e\u0439 " +
                        "\u00ab\u0423\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f \u2192 EvreLix\u00bb " +
                        "\u0438 \u0432\u043a\u043b\u044e\u0447\u0438 \u043d\u0430\u043f\u043e\u043c\u0438\u043d\u0430\u043d\u0438\u044f."
                },
                "\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u0439",
            ),
            DesktopNotificationActionKind.REQUEST_OR_SETTINGS,
        )
        // PROVISIONAL and AUTHORIZED share the test flow. A test notice takes precedence over the
        // PROVISIONAL notice, and AUTHORIZED without a test notice shows no notice at all.
        DesktopNotificationAuthorization.PROVISIONAL,
        DesktopNotificationAuthorization.AUTHORIZED -> DesktopNotificationPresentation(
            testNotice ?: when {
                access.authorization == DesktopNotificationAuthorization.PROVISIONAL ->
                    "\u041d\u0430\u043f\u043e\u043c\u0438\u043d\u0430\u043d\u0438\u044f " +
                        "\u043c\u043e\u0433\u0443\u0442 \u043f\u0440\u0438\u0445\u043e\u0434\u0438\u0442\u044c " +
                        "\u0442\u0438\u0445\u043e. \u0423\u0447\u0451\u0442 \u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0430\u0435\u0442\u0441\u044f."
                else -> null
            },
            if (runtime.notificationTestPending) {
                // While a test is pending, both the action and its kind are null, so no further
                // test action is offered until a result arrives.
                null
            } else {
                notificationAction(
                    target,
                    "\u041f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f",
                    "\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u043c \u0442\u0435\u0441\u0442\u043e\u0432\u043e\u0435 " +
                        "\u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u0435. \u041e\u0442\u0432\u0435\u0442 " +
                        "\u043f\u043e\u043a\u0430\u0436\u0435\u0442, \u043f\u0440\u0438\u043d\u044f\u043b\u0430 " +
                        "\u043b\u0438 \u0435\u0433\u043e \u0441\u0438\u0441\u0442\u0435\u043c\u0430; \u0432\u0438\u0434\u0438\u043c\u044b\u0439 " +
                        "\u043f\u043e\u043a\u0430\u0437 \u043d\u0435 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0430\u0435\u0442\u0441\u044f.",
                    "\u041f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u0435",
                )
            },
            if (runtime.notificationTestPending) {
                null
            } else {
                DesktopNotificationActionKind.TEST
            },
            if (runtime.notificationRecoveryAvailable) {
                "\u041f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u0443\u0447\u0451\u0442 \u0441\u043d\u043e\u0432\u0430"
            } else {
                // The extra label appears only when notificationRecoveryAvailable is set.
                null
            },
        )
        DesktopNotificationAuthorization.UNKNOWN -> DesktopNotificationPresentation(
            testNotice ?: FALLBACK_STATUS_NOTICE,
            notificationAction(
                target,
                "\u041f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u043d\u0430\u043f\u043e\u043c\u0438\u043d\u0430\u043d\u0438\u044f",
                "\u041f\u0440\u043e\u0432\u0435\u0440\u0438\u043c \u0442\u0435\u043a\u0443\u0449\u0438\u0439 " +
                    "\u0441\u0442\u0430\u0442\u0443\u0441 \u0431\u0435\u0437 " +
                    "\u0441\u0438\u0441\u0442\u0435\u043c\u043d\u043e\u0433\u043e " +
                    "\u0437\u0430\u043f\u0440\u043e\u0441\u0430.",
                "\u041f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u0434\u043e\u0441\u0442\u0443\u043f",
            ),
            DesktopNotificationActionKind.CHECK,
        )
    }
}

/**
 * Maps the last recorded test result to a notice. Null means no result, so callers fall back to
 * their own text.
 */
private fun notificationResultNotice(runtime: DesktopRuntimeStatus): String? = when (
    runtime.notificationTestResult
) {
    null -> null
    DesktopNotificationTestResult.ACCEPTED ->
        "\u0421\u0438\u0441\u0442\u0435\u043c\u0430 \u043f\u0440\u0438\u043d\u044f\u043b\u0430 " +
            "\u0442\u0435\u0441\u0442\u043e\u0432\u043e\u0435 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u0435. \u042d\u0442\u043e " +
            "\u043d\u0435 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0430\u0435\u0442, \u0447\u0442\u043e " +
            "\u043e\u043d\u043e \u0431\u044b\u043b\u043e \u0432\u0438\u0434\u043d\u043e."
    DesktopNotificationTestResult.REFUSED ->
        "\u0421\u0438\u0441\u0442\u0435\u043c\u0430 \u043d\u0435 \u043f\u0440\u0438\u043d\u044f\u043b\u0430 \u0442\u0435\u0441\u0442\u043e\u0432\u043e\u0435 " +
            "\u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u0435. \u0423\u0447\u0451\u0442 " +
            "\u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0430\u0435\u0442\u0441\u044f."
    DesktopNotificationTestResult.UNKNOWN ->
        "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u0442\u044c " +
            "\u0440\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442 \u0442\u0435\u0441\u0442\u043e\u0432\u043e\u0433\u043e " +
            "\u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f. \u0423\u0447\u0451\u0442 " +
            "\u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0430\u0435\u0442\u0441\u044f."
}

/**
 * Keeps call sites in title, explanation and label order, with the target passed last to
 * AccessRequestUi.
 */
private fun notificationAction(
    target: AccessRequestTarget,
    title: String,
    explanation: String,
    label: String,
): AccessRequestUi = AccessRequestUi(
    title,
    explanation,
    label,
    target,
)

/**
 * Used when status is stale or UNKNOWN and there is no test notice.
 */
private const val FALLBACK_STATUS_NOTICE =
    "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c " +
        "\u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f. \u0423\u0447\u0451\u0442 " +
        "\u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0430\u0435\u0442\u0441\u044f."

/**
 * Used when a prompt was already attempted, authorization is still NOT_DETERMINED, and there is no
 * test notice.
 */
private const val PROMPT_PENDING_NOTICE =
    "\u0417\u0430\u043f\u0440\u043e\u0441 \u0443\u0436\u0435 \u043f\u043e\u043a\u0430\u0437\u044b\u0432\u0430\u043b\u0441\u044f. " +
        "\u0423\u0447\u0451\u0442 \u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0430\u0435\u0442\u0441\u044f; " +
        "\u043f\u043e\u0432\u0442\u043e\u0440\u043d\u044b\u0439 \u0441\u0438\u0441\u0442\u0435\u043c\u043d\u044b\u0439 " +
        "\u0437\u0430\u043f\u0440\u043e\u0441 \u043d\u0435 \u0437\u0430\u043f\u0443\u0441\u043a\u0430\u0435\u0442\u0441\u044f."
