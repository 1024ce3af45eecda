/*
 * Turns post requests into title and body text, posts them through a transport and maps its
 * three-valued result onto a post outcome. It remembers the id of the last notification that may
 * be showing, so cancel reaches the transport only for that id. It also keeps the acceptance of
 * the last accepted reminder for acceptance lookups.
 */
package dev.evrelix.desktop.platform.windows

import dev.evrelix.core.Clock
import dev.evrelix.core.NotificationKind
import dev.evrelix.core.PostOutcome
import dev.evrelix.core.PostRequest
import dev.evrelix.desktop.platform.BracketedNotifier
import dev.evrelix.desktop.platform.DesktopNotificationCopy
import dev.evrelix.desktop.platform.PostAcceptance

internal class WindowsNotifier(
    private val clock: Clock,
    private val transport: WindowsNotificationTransport = WindowsShellNotifications(clock = clock),
) : BracketedNotifier, AutoCloseable {
    private var currentNotification: String? = null
    /**
     * Only reminder posts that came back with acceptance data are stored, and acceptance returns
     * the data only for an equal request.
     */
    private var acceptedRequest: Pair<PostRequest, PostAcceptance>? = null

    override fun acceptance(request: PostRequest): PostAcceptance? =
        acceptedRequest?.takeIf { it.first == request }?.second

    override suspend fun post(request: PostRequest): PostOutcome {
        val (title, body) = if (request.kind == NotificationKind.REST_FINISHED)
            "Перерыв завершён" to "Можно возвращаться к занятию."
        else DesktopNotificationCopy.exercise(request.exerciseId).let { "Пора сделать перерыв — ${it.title}" to it.instruction }
        val result = transport.post(title, body)
        return when (result.accepted) {
            true -> {
                currentNotification = request.notificationId
                // An accepted post without acceptance data is still tracked as cancellable,
                // because currentNotification is set first, but its outcome is uncertain.
                val acceptance = result.acceptance ?: return PostOutcome.Uncertain
                if (request.kind == NotificationKind.REMINDER) acceptedRequest = request to acceptance
                PostOutcome.Posted(acceptance.latest)
            }
            false -> PostOutcome.NotPostedConfirmed
            null -> {
                // Outcome unknown: the notification may be showing, so it stays cancellable.
                currentNotification = request.notificationId
                PostOutcome.Uncertain
            }
        }
    }

    override suspend fun cancel(effectId: String, notificationId: String) {
        // The id is cleared only on a confirmed removal; a false or null result keeps it, so a
        // later cancel can retry.
        if (currentNotification == notificationId && transport.cancel() == true) currentNotification = null
    }
    override fun close() = transport.close()
    fun cleanupComplete(): Boolean = transport.cleanupComplete()
}
