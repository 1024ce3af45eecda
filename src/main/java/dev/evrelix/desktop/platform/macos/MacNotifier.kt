/*
 * Posts macOS desktop notifications through a native bridge and turns its asynchronous callbacks
 * into suspending results. Each native call registers a callback in one of two concurrent maps,
 * keyed by a shared sequence counter. completion or postCompletion then suspends until that
 * callback resumes it or a timeout abandons the wait. post checks permission first, builds its
 * text from the attached state or the exercise id, and maps the native result code to a
 * PostOutcome.
 */
package dev.evrelix.desktop.platform.macos

import dev.evrelix.core.AppState
import dev.evrelix.core.NotificationKind
import dev.evrelix.core.PostOutcome
import dev.evrelix.core.PostRequest
import dev.evrelix.core.PostToken
import dev.evrelix.desktop.platform.BracketedNotifier
import dev.evrelix.desktop.platform.DesktopNotificationCopy
import dev.evrelix.desktop.platform.PostAcceptance
import dev.evrelix.desktop.runtime.DesktopNotificationTestResult
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

internal class MacNotifier(
    private val bridge: MacBridge,
    private val clock: MacClock,
    private val nativeIdentifier: (String) -> String = { it },
) : BracketedNotifier {
    // Returns null until attachState supplies a provider, so post reports every rest-finished
    // notification as not posted until then.
    @Volatile private var state: () -> AppState? = { null }
    // Each pending callback stays in this map until native code invokes it, which keeps it
    // reachable while the call is pending.
    internal val callbacks = ConcurrentHashMap<Long, MacBridge.NotificationCallback>()
    private val sequence = AtomicLong()
    private val postCallbacks = ConcurrentHashMap<Long, MacBridge.NotificationPostCallback>()
    // Holds only the latest reminder post that returned result 1, so acceptance answers only for a
    // request equal to that one.
    @Volatile private var acceptedRequest: Pair<PostRequest, PostAcceptance>? = null

    fun attachState(provider: () -> AppState?) { state = provider }
    override fun acceptance(request: PostRequest): PostAcceptance? = acceptedRequest?.takeIf { it.first == request }?.second
    // Status 1 or 2 counts as granted and any other status as refused; null means no answer
    // arrived within 3 seconds.
    suspend fun permissionGranted(): Boolean? = withTimeoutOrNull(3_000) { val result = completion { bridge.eb_notification_status(it) }; result.first == 1 || result.first == 2 }
    suspend fun sendTestNotification(): DesktopNotificationTestResult {
        // Authorization 0 or 1 is refused, 2 or 3 goes on to a real post, and any other code or a
        // timeout is unknown.
        val outerAuthorization = withTimeoutOrNull(3_000) { completion { bridge.eb_notification_authorization(it) }.first } ?: return DesktopNotificationTestResult.UNKNOWN
        if (outerAuthorization in setOf(0, 1)) return DesktopNotificationTestResult.REFUSED
        if (outerAuthorization !in setOf(2, 3)) return DesktopNotificationTestResult.UNKNOWN
        val id = "notification-test-${sequence.incrementAndGet()}"
        // Token zero and kind REST_FINISHED keep the post callback from recording this test as the
        // accepted request.
        val request = PostRequest(id, id, PostToken(0L, 0L), NotificationKind.REST_FINISHED)
        val copy = DesktopNotificationCopy.test
        // Result 1 is accepted and 0 or -1 refused; the -2 produced by a bridge failure falls
        // through to unknown.
        val post = withTimeoutOrNull(5_000) { postCompletion(request, copy.title, copy.body) } ?: return DesktopNotificationTestResult.UNKNOWN
        return when (post.first) {
            1 -> DesktopNotificationTestResult.ACCEPTED
            0, -1 -> DesktopNotificationTestResult.REFUSED
            else -> DesktopNotificationTestResult.UNKNOWN
        }
    }

    override suspend fun post(request: PostRequest): PostOutcome {
        val permission = permissionGranted() ?: return PostOutcome.Uncertain
        if (!permission) return PostOutcome.NotPostedConfirmed
        val copy = if (request.kind == NotificationKind.REST_FINISHED) {
            // Rest-finished text needs the current progress, so missing state is reported as a
            // confirmed non-post.
            val current = state() ?: return PostOutcome.NotPostedConfirmed
            DesktopNotificationCopy.result(current.progress.total, current.progress.streak, current.lastResult?.bonus == true)
        } else {
            DesktopNotificationCopy.reminder(request.exerciseId)
        }
        // A timeout gives Uncertain because the native side may still post later; success carries
        // the later instant of the bracket.
        val outcome = withTimeoutOrNull(5_000) { postCompletion(request, copy.title, copy.body) } ?: return PostOutcome.Uncertain
        return if (outcome.first == 1) PostOutcome.Posted(outcome.second.latest) else PostOutcome.NotPostedConfirmed
    }

    override suspend fun cancel(effectId: String, notificationId: String) {
        bridge.eb_notification_cancel(nativeIdentifier(notificationId))
    }

    private suspend fun postCompletion(
        request: PostRequest,
        title: String,
        body: String,
    ): Pair<Int, PostAcceptance> =
        suspendCancellableCoroutine { continuation ->
            val id = sequence.incrementAndGet()
            val callback = object : MacBridge.NotificationPostCallback {
                override fun invoke(result: Int, before: Long, after: Long) {
                    val acceptance = PostAcceptance(clock.at(before), clock.at(after))
                    // A callback that arrives after a timeout has cancelled the wait is not
                    // resumed, but it is still removed from the map below.
                    if (continuation.isActive) {
                        if (result == 1 && request.kind == NotificationKind.REMINDER) {
                            acceptedRequest = request to acceptance
                        }
                        continuation.resume(result to acceptance)
                    }
                    postCallbacks.remove(id)
                }
            }
            postCallbacks[id] = callback
            try {
                bridge.eb_notification_post_bracket(
                    nativeIdentifier(request.notificationId),
                    title,
                    body,
                    callback,
                )
            } catch (_: Exception) {
                // When the bridge throws, its callback never runs, so it is removed here. The
                // result is -2 with a zero-width bracket at the current time.
                postCallbacks.remove(id)
                if (continuation.isActive) {
                    val now = clock.now()
                    continuation.resume(-2 to PostAcceptance(now, now))
                }
            } catch (_: LinkageError) {
                postCallbacks.remove(id)
                if (continuation.isActive) {
                    val now = clock.now()
                    continuation.resume(-2 to PostAcceptance(now, now))
                }
            }
        }

    private suspend fun completion(register: (MacBridge.NotificationCallback) -> Unit): Pair<Int, Long> =
        suspendCancellableCoroutine { continuation ->
            val id = sequence.incrementAndGet()
            val callback = object : MacBridge.NotificationCallback {
                override fun invoke(result: Int, time: Long) {
                    if (continuation.isActive) continuation.resume(result to time)
                    callbacks.remove(id)
                }
            }
            callbacks[id] = callback
            try {
                register(callback)
            } catch (_: Exception) {
                callbacks.remove(id)
                // A failed registration resumes with status 0, which permissionGranted reads as
                // not granted and sendTestNotification reads as refused.
                if (continuation.isActive) continuation.resume(0 to clock.now().monotonicMs)
            } catch (_: LinkageError) {
                callbacks.remove(id)
                if (continuation.isActive) continuation.resume(0 to clock.now().monotonicMs)
            }
        }

    // True only when neither map holds a callback still waiting for native code.
    fun cleanupComplete(): Boolean = callbacks.isEmpty() && postCallbacks.isEmpty()
}
