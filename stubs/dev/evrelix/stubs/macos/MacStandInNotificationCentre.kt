/*
 * Holds the authorisation, the prompt flag with its waiters, and the delivered notifications under
 * the instance lock. Every callback is answered by queuing it on the host's main queue. answer()
 * is the one path that settles the prompt and releases all its waiters at once.
 */
package dev.evrelix.stubs.macos

import dev.evrelix.desktop.platform.macos.MacBridge
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stands in for the macOS user notification centre as the native bridge drives it: an
 * authorisation (0 not determined until the person allows or denies, 1 denied, 2 authorised, 3
 * provisional), the permission prompt, delivery, replacement and removal of notifications by
 * identifier, the settings pane, and a tap on a shown notification. Each shown notification is
 * printed with its title and body.
 */
internal class MacStandInNotificationCentre(private val host: MacStandInHost) {
    private var authorization = NOT_DETERMINED
    private var promptShowing = false
    private val waiting = mutableListOf<Waiter>()
    private val delivered = LinkedHashMap<String, MacStandInNotification>()
    private val printed = CopyOnWriteArrayList<MacStandInNotification>()
    @Volatile private var tapCallback: MacBridge.NotificationTapCallback? = null

    @Volatile var prompts = 0
        private set
    @Volatile var settingsOpened = 0
        private set

    /** A call waiting for the prompt's answer; an access action can also be cancelled. */
    private class Waiter(val answer: (Boolean) -> Unit, val cancel: (() -> Unit)? = null)

    @Synchronized
    fun authorization(): Int = authorization

    private fun granted(): Boolean = authorization().let { it == AUTHORIZED || it == PROVISIONAL }

    /** The bridge's status coding: 1 authorised, 2 provisional, 0 anything else. */
    fun status(callback: MacBridge.NotificationCallback) {
        host.onMain {
            val code = when (authorization()) {
                AUTHORIZED -> 1
                PROVISIONAL -> 2
                else -> 0
            }
            callback.invoke(code, host.continuousMs())
        }
    }

    fun authorization(callback: MacBridge.NotificationCallback) {
        host.onMain { callback.invoke(authorization(), host.continuousMs()) }
    }

    /** Answers 1 when shown, 0 when the authorisation refuses it, between two continuous readings. */
    fun postBracket(identifier: String, title: String, body: String, callback: MacBridge.NotificationPostCallback) {
        val before = host.continuousMs()
        host.onMain {
            val shown = deliver(identifier, title, body)
            callback.invoke(if (shown) 1 else 0, before, host.continuousMs())
        }
    }

    fun post(identifier: String, title: String, body: String, callback: MacBridge.NotificationCallback) {
        host.onMain {
            val shown = deliver(identifier, title, body)
            callback.invoke(if (shown) 1 else 0, host.continuousMs())
        }
    }

    @Synchronized
    private fun deliver(identifier: String, title: String, body: String): Boolean {
        if (authorization != AUTHORIZED && authorization != PROVISIONAL) return false
        val notification = MacStandInNotification(identifier, title, body)
        // A notification with the same identifier replaces the one shown before.
        delivered.remove(identifier)
        delivered[identifier] = notification
        printed += notification
        println("notification: $title | $body")
        return true
    }

    @Synchronized
    fun cancel(identifier: String) {
        delivered.remove(identifier)
    }

    fun printed(): List<MacStandInNotification> = printed.toList()

    @Synchronized
    fun dumpDelivered() {
        delivered.values.forEach { println("delivered: ${it.identifier} | ${it.title} | ${it.body}") }
    }

    fun settingsDump() = println("notification authorization: ${authorization()}")

    /** The person is asked unless a prompt is already showing; the waiter hears the answer either way. */
    @Synchronized
    private fun ask(waiter: Waiter) {
        if (!promptShowing) {
            promptShowing = true
            prompts++
            println("notification prompt shown")
        }
        waiting += waiter
    }

    /** Answers 1 when authorised, 0 when not; asks the person while not determined. */
    @Synchronized
    fun request(callback: MacBridge.NotificationCallback) {
        val reply = { allowed: Boolean -> host.onMain { callback.invoke(if (allowed) 1 else 0, host.continuousMs()) }; Unit }
        if (authorization == NOT_DETERMINED) ask(Waiter(reply)) else reply(granted())
    }

    @Synchronized
    fun requestNow() {
        if (authorization == NOT_DETERMINED) ask(Waiter({}))
    }

    /** Action 0 asks for authorisation, action 1 opens the notification settings pane. */
    @Synchronized
    fun guiAction(action: Int, generation: Long, callback: MacBridge.NotificationAccessCallback) {
        fun reply(kind: Int, returned: Boolean = false, error: Int = 0) {
            val raw = authorization
            val at = host.continuousMs()
            host.onMain { callback.invoke(kind, raw, if (returned) 1 else 0, error, at) }
        }
        when {
            // A stale generation and a GUI that is not eligible both answer CANCELLED here.
            !host.accessAllowed(generation) -> reply(CANCELLED)
            // Already determined: nothing to ask, the callback reports the status as it stands.
            action == REQUEST && authorization != NOT_DETERMINED -> reply(STATUS_CHANGED)
            action == REQUEST -> {
                // The prompt is up before the caller hears of it, as the answer can only follow both.
                ask(Waiter({ allowed -> reply(API_RETURN, allowed) }, { reply(CANCELLED) }))
                reply(API_BEFORE)
            }
            action == OPEN_SETTINGS -> {
                openSettings()
                reply(TARGET_SETTINGS_DISPATCHED)
            }
            else -> reply(FAILED, error = 3)
        }
    }

    @Synchronized
    fun openSettings() {
        settingsOpened++
        println("System Settings opened: notifications")
    }

    /** The prompt stays on screen, but the cancelled actions no longer wait for its answer. */
    @Synchronized
    fun cancelActions() {
        val cancelled = waiting.filter { it.cancel != null }
        waiting -= cancelled.toSet()
        cancelled.forEach { it.cancel!!() }
    }

    /** Sets the authorisation, closing the prompt and answering its waiters when it was showing. */
    @Synchronized
    fun answer(value: Int) {
        authorization = value
        promptShowing = false
        val answered = waiting.toList()
        waiting.clear()
        // Only AUTHORIZED counts as allowed here, so answering PROVISIONAL tells every waiter
        // false.
        answered.forEach { it.answer(value == AUTHORIZED) }
    }

    fun setTapCallback(callback: MacBridge.NotificationTapCallback) {
        tapCallback = callback
    }

    @Synchronized
    fun tap(): Boolean {
        val callback = tapCallback
        if (delivered.isEmpty() || callback == null) return false
        // The callback gets no identifier, and the tapped notification stays delivered. tap()
        // therefore keeps returning true until that notification is cancelled.
        host.onMain { callback.invoke() }
        return true
    }

    companion object {
        const val NOT_DETERMINED = 0
        const val DENIED = 1
        const val AUTHORIZED = 2
        const val PROVISIONAL = 3
        private const val REQUEST = 0
        private const val OPEN_SETTINGS = 1
        private const val API_BEFORE = 1
        private const val API_RETURN = 2
        private const val TARGET_SETTINGS_DISPATCHED = 3
        private const val STATUS_CHANGED = 5
        private const val CANCELLED = 6
        private const val FAILED = 8
    }
}
