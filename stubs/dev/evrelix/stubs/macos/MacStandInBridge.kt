package dev.evrelix.stubs.macos

import com.sun.jna.Pointer
import com.sun.jna.ptr.LongByReference
import dev.evrelix.desktop.platform.macos.MacBridge

/**
 * Stands in for the native bridge libeyebreak_macos.dylib (MacBridge) over [host]: the clocks,
 * bundle identity and application context, backup exclusion, lifecycle notices, the notification
 * centre, input access, secure input samples and the HID consumer.
 */
internal class MacStandInBridge(private val host: MacStandInHost) : MacBridge {
    override fun eb_continuous_ms(): Long = host.continuousMs()
    override fun eb_uptime_ns(): Long = host.uptimeNs()
    override fun eb_bundle_id(): String? = host.bundleIdentity
    override fun eb_exclude_live_directory_from_backup(path: String): Int = host.excludeFromBackup(path)
    override fun eb_live_directory_backup_exclusion(path: String): Int = host.backupExclusion(path)

    override fun eb_lifecycle_start_clock(callback: MacBridge.LifecycleClockCallback) = host.startLifecycle(callback)
    override fun eb_lifecycle_stop() = host.stopLifecycle()

    override fun eb_notification_status(callback: MacBridge.NotificationCallback) = host.notifications.status(callback)
    override fun eb_notification_authorization(callback: MacBridge.NotificationCallback) =
        host.notifications.authorization(callback)
    override fun eb_notification_settings_dump() = host.notifications.settingsDump()
    override fun eb_notification_dump_delivered() = host.notifications.dumpDelivered()
    override fun eb_notification_request_now() = host.notifications.requestNow()
    override fun eb_notification_open_settings() = host.notifications.openSettings()
    override fun eb_notification_gui_action(action: Int, generation: Long, callback: MacBridge.NotificationAccessCallback) =
        host.notifications.guiAction(action, generation, callback)
    override fun eb_notification_request(callback: MacBridge.NotificationCallback) = host.notifications.request(callback)

    // The stand-in centre never fails a request, so there is no last error to report.
    override fun eb_notification_last_error_domain(): String? = null
    override fun eb_notification_last_error_description(): String? = null
    override fun eb_notification_last_error_code(): Int = 0

    override fun eb_notification_post_bracket(
        identifier: String,
        title: String,
        body: String,
        callback: MacBridge.NotificationPostCallback,
    ) = host.notifications.postBracket(identifier, title, body, callback)
    override fun eb_notification_post(identifier: String, title: String, body: String, callback: MacBridge.NotificationCallback) =
        host.notifications.post(identifier, title, body, callback)
    override fun eb_notification_cancel(identifier: String) = host.notifications.cancel(identifier)
    override fun eb_notification_set_tap_callback(callback: MacBridge.NotificationTapCallback) =
        host.notifications.setTapCallback(callback)

    override fun eb_consumer_access(): Int = host.inputAccess.hidAccess()
    override fun eb_input_access_generation(): Long = host.accessGeneration()
    override fun eb_input_access_cancel() = host.cancelAccess()
    override fun eb_input_access_set_gui_eligible(eligible: Int) {
        host.guiEligible = eligible != 0
    }
    override fun eb_input_access_action(action: Int, generation: Long, callback: MacBridge.InputAccessCallback) =
        host.inputAccess.action(action, generation, callback)

    override fun eb_secure_input_reset(generation: Long) = host.input.secureReset(generation)

    // The state is read between two continuous readings, which the out-parameters carry back.
    override fun eb_secure_input_sample(generation: Long, before: LongByReference, after: LongByReference): Int {
        before.value = host.continuousMs()
        val state = host.input.secureState(generation)
        after.value = host.continuousMs()
        return state
    }
    override fun eb_consumer_start_diagnostic(
        callback: MacBridge.ConsumerCallback,
        failure: MacBridge.ConsumerFailureCallback,
        generation: Long,
    ): Pointer? = host.consumer.start(callback, failure, generation)
    override fun eb_consumer_status(owner: Pointer): Int = host.consumer.status(owner)
    override fun eb_consumer_stop(owner: Pointer) = host.consumer.stop(owner)
    override fun eb_application_context_flags(): Int = host.applicationFlags()

    override fun eb_consumer_start(callback: MacBridge.ConsumerCallback): Pointer? = unsupported()
    override fun eb_lifecycle_start(callback: MacBridge.LifecycleCallback) = unsupported()
    override fun eb_activate_running_instance(): Int = unsupported()

    private fun unsupported(): Nothing = throw UnsupportedOperationException("not part of the macOS stand-in yet")
}
