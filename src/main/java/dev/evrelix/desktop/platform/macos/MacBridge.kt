/*
 * Binds a native macOS library through JNA: each interface function calls the C symbol of the same
 * name, and the nested fun interfaces are callback types that native code calls back into. The
 * companion loads the library lazily, copying it from the classpath into a temporary file and
 * caching the bound instance for the rest of the process. Callers get the instance with load() and
 * then call its functions directly.
 */
package dev.evrelix.desktop.platform.macos

import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.LongByReference
import java.nio.file.Files
import java.nio.file.StandardCopyOption

internal interface MacBridge : Library {
  fun eb_secure_input_reset(generation: Long)
  /**
   * LongByReference hands native code a pointer to a long, so it can write both samples back; read
   * them through .value once the call returns.
   */
  fun eb_secure_input_sample(generation: Long, before: LongByReference, after: LongByReference): Int
  fun eb_consumer_start(callback: ConsumerCallback): Pointer?
  fun eb_consumer_start_diagnostic(
      callback: ConsumerCallback,
      failure: ConsumerFailureCallback,
      generation: Long,
  ): Pointer?
  fun eb_consumer_access(): Int
  fun eb_input_access_generation(): Long
  fun eb_input_access_cancel()
  fun eb_input_access_set_gui_eligible(eligible: Int)
  fun eb_input_access_action(action: Int, generation: Long, callback: InputAccessCallback)
  fun eb_consumer_status(owner: Pointer): Int
  fun eb_consumer_stop(owner: Pointer)
  fun eb_continuous_ms(): Long
  fun eb_uptime_ns(): Long
  /**
   * JNA maps a returned C string to a Kotlin String and a null pointer to null.
   */
  fun eb_bundle_id(): String?
  fun eb_exclude_live_directory_from_backup(path: String): Int
  fun eb_live_directory_backup_exclusion(path: String): Int
  fun eb_lifecycle_start(callback: LifecycleCallback)
  fun eb_lifecycle_start_clock(callback: LifecycleClockCallback)
  fun eb_lifecycle_stop()
  fun eb_notification_status(callback: NotificationCallback)
  fun eb_notification_authorization(callback: NotificationCallback)
  fun eb_notification_settings_dump()
  fun eb_notification_dump_delivered()
  fun eb_notification_request_now()
  fun eb_notification_open_settings()
  fun eb_activate_running_instance(): Int
  fun eb_notification_gui_action(action: Int, generation: Long, callback: NotificationAccessCallback)
  fun eb_notification_request(callback: NotificationCallback)
  fun eb_notification_last_error_domain(): String?
  fun eb_notification_last_error_description(): String?
  fun eb_notification_last_error_code(): Int
  fun eb_application_context_flags(): Int

  fun eb_notification_post_bracket(
      identifier: String,
      title: String,
      body: String,
      callback: NotificationPostCallback,
  )
  fun eb_notification_post(identifier: String, title: String, body: String, callback: NotificationCallback)
  fun eb_notification_cancel(identifier: String)
  fun eb_notification_set_tap_callback(callback: NotificationTapCallback)

  /**
   * JNA does not keep callback objects alive, so any instance passed to native code must stay
   * strongly reachable for as long as native code may invoke it.
   */
  fun interface ConsumerCallback : Callback {
    fun invoke(kind: Int, token: Long, uptimeMs: Long)
  }

  fun interface ConsumerFailureCallback : Callback {
    fun invoke(stage: Int, category: Int, continuousMs: Long, generation: Long)
  }

  fun interface InputAccessCallback : Callback {
    fun invoke(kind: Int, returned: Int, cgGranted: Int, hidAccess: Int, continuousMs: Long)
  }

  fun interface LifecycleCallback : Callback {
    fun invoke(kind: Int, continuousMs: Long)
  }

  fun interface LifecycleClockCallback : Callback {
    fun invoke(kind: Int, beforeMs: Long, awakeMs: Long, afterMs: Long)
  }

  fun interface NotificationCallback : Callback {
    fun invoke(result: Int, continuousMs: Long)
  }

  fun interface NotificationAccessCallback : Callback {
    fun invoke(kind: Int, authorization: Int, returned: Int, errorCategory: Int, continuousMs: Long)
  }

  fun interface NotificationPostCallback : Callback {
    fun invoke(result: Int, beforeMs: Long, afterMs: Long)
  }

  fun interface NotificationTapCallback : Callback {
    fun invoke()
  }

  companion object {

    /**
     * Volatile so the unlocked read on the fast path sees a fully published instance.
     */
    @Volatile private var loaded: MacBridge? = null

    // Extracts the bundled dylib to a temporary file once and loads it through JNA.
    fun load(): MacBridge =
        loaded
            ?: synchronized(this) {
              // Checked again under the lock so two threads racing on the first call don't both
              // extract and load the library.
              loaded
                  ?: run {
                    // Throws IllegalArgumentException when the library is missing from the
                    // classpath.
                    val resource =
                        requireNotNull(
                            MacBridge::class.java.getResourceAsStream("/native/macos/libeyebreak_macos.dylib")
                        ) {
                          "Native bridge is absent from package"
                        }
                    val extracted = Files.createTempFile("evrelix-native-", ".dylib")
                    // createTempFile has already made an empty file, so without REPLACE_EXISTING
                    // the copy would throw FileAlreadyExistsException; use closes the resource
                    // stream.
                    resource.use { Files.copy(it, extracted, StandardCopyOption.REPLACE_EXISTING) }
                    extracted.toFile().deleteOnExit()
                    // The field is set only after a successful load, so a failed load leaves it
                    // null and the next call extracts and retries.
                    Native.load(extracted.toAbsolutePath().toString(), MacBridge::class.java).also {
                      loaded = it
                    }
                  }
            }
  }
}
