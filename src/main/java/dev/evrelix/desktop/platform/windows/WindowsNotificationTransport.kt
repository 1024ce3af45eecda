package dev.evrelix.desktop.platform.windows

/**
 * A transport posts one notification at a time and cancels the current one.
 */
internal interface WindowsNotificationTransport : AutoCloseable {
    fun post(title: String, body: String): WindowsPostResult
    /** True when the notification was removed, false when it was not, null when the outcome is unknown. */
    fun cancel(): Boolean?
    /** Whether cleanup is fully complete. */
    fun cleanupComplete(): Boolean = true
}
