/*
 * Tracks macOS notification authorization through a native bridge and keeps the result in one
 * status snapshot that is swapped atomically. refresh() starts a throttled query, and its native
 * callback feeds applyRaw. request() uses the snapshot to choose between opening settings,
 * refreshing, or dispatching a GUI action that holds a consent permit. Sequence ids stop an older
 * result from overwriting a newer one, and a foreground-episode counter makes results stale when
 * GUI eligibility changes. Trace records queue from any thread and are printed, at most 64 in
 * total, whenever snapshot() runs.
 */
package dev.evrelix.desktop.platform.macos

import dev.evrelix.desktop.NotifyDebug
import dev.evrelix.desktop.runtime.DesktopNotificationAccessStatus
import dev.evrelix.desktop.runtime.DesktopNotificationAuthorization
import dev.evrelix.desktop.runtime.DesktopNotificationOperation
import dev.evrelix.desktop.runtime.DesktopNotificationQuery
import dev.evrelix.desktop.runtime.DesktopNotificationSettingsRoute
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class MacNotificationAccessController(
  private val bridge: MacBridge,
  private val nowMs: () -> Long,
  private val consent: MacConsentPermit,
  private val traceOutput: (MacNotificationTrace) -> Unit = ::printNotificationTrace,
) {
  /**
   * Every change goes through updateAndGet, so callers and native callbacks each build on the
   * latest value; the lambda may run again under contention, so it must not have side effects.
   */
  private val state = AtomicReference(DesktopNotificationAccessStatus())
  /**
   * Gives ids to queries, actions and action results alike; state.querySequence holds the last
   * applied id, and older ids are ignored.
   */
  private val sequence = AtomicLong()
  /**
   * A query result counts as fresh only if the episode captured when it started still equals this
   * counter when it is applied.
   */
  private val foregroundEpisode = AtomicLong()
  private val guiEligible = AtomicBoolean()
  private val closed = AtomicBoolean()
  /**
   * Allow at most one query and one action in flight; the callbacks, failure paths and early
   * returns clear them.
   */
  private val queryPending = AtomicBoolean()
  private val actionPending = AtomicBoolean()
  private val queryCallbacks = ConcurrentHashMap<Long, MacBridge.NotificationCallback>()
  private val actionCallbacks = ConcurrentHashMap<Long, MacBridge.NotificationAccessCallback>()
  /**
   * -1 means no query has started yet, which the throttle check excludes.
   */
  private val lastQueryStarted = AtomicLong(-1)
  /**
   * offer drops records when all 32 slots are full instead of blocking the caller.
   */
  private val trace = ArrayBlockingQueue<MacNotificationTrace>(32)
  /**
   * Touched only inside the synchronized flushTrace; it caps output at 64 records over the
   * controller's lifetime.
   */
  private var emitted = 0

  /**
   * Only a real change bumps the episode. For example, true then false then true bumps it twice,
   * so a query started before either change comes back not fresh.
   */
  fun setGuiEligible(eligible: Boolean) {
    val previous = guiEligible.getAndSet(eligible)
    if (previous != eligible) {
      foregroundEpisode.incrementAndGet()
      state.updateAndGet { it.copy(fresh = false) }
    }
  }

  fun snapshot(): DesktopNotificationAccessStatus {
    flushTrace()
    return state.get()
  }

  /**
   * closed is set first, so late results reaching applyRaw are dropped. Pending callback entries
   * stay until the native side answers, which cleanupComplete reports.
   */
  fun close() {
    closed.set(true)
    setGuiEligible(false)
  }

  fun cleanupComplete(): Boolean = queryCallbacks.isEmpty() && actionCallbacks.isEmpty()

  suspend fun refresh(): DesktopNotificationAccessStatus {
    // compareAndSet claims the single query slot; a closed controller or an in-flight query just
    // gets the current snapshot.
    if (closed.get() || !queryPending.compareAndSet(false, true)) return snapshot()
    val now = nowMs()
    val lastStarted = lastQueryStarted.get()
    // Throttle: a query started less than 2 s after the previous one is skipped.
    if (lastStarted >= 0 && now >= lastStarted && now - lastStarted < 2_000) {
      // The slot claimed above must be released here. Example: last start 10_000 and now 11_500
      // gives 1_500, so the query is skipped; at now 12_000 it proceeds.
      queryPending.set(false)
      return snapshot()
    }
    lastQueryStarted.set(now)
    val id = sequence.incrementAndGet()
    val episode = foregroundEpisode.get()
    val completed = CompletableDeferred<Unit>()
    // REFRESHING is only shown when no newer id has already been applied.
    state.updateAndGet {
      if (id < it.querySequence) it else it.copy(query = DesktopNotificationQuery.REFRESHING, fresh = false)
    }
    trace.offer(MacNotificationTrace(id, MacNotificationStage.QUERY_STARTED, state.get().authorization, now))
    // Removing the id first means the result applies once. After a timeout the entry stays, so a
    // late answer still applies, and queryPending stays set until it arrives.
    val callback = MacBridge.NotificationCallback { raw, at ->
      if (queryCallbacks.remove(id) != null) {
        applyRaw(id, episode, raw, at)
        queryPending.set(false)
        trace.offer(MacNotificationTrace(id, MacNotificationStage.QUERY_RETURNED, authorization(raw), at))
        completed.complete(Unit)
      }
    }
    queryCallbacks[id] = callback
    try {
      // An Exception or a LinkageError, such as a missing native symbol, both count as a failed
      // query.
      bridge.eb_notification_authorization(callback)
    } catch (_: Exception) {
      queryFailed(id)
      completed.complete(Unit)
    } catch (_: LinkageError) {
      queryFailed(id)
      completed.complete(Unit)
    }
    // TIMED_OUT replaces REFRESHING only if this query is still the newest and its callback has
    // not run.
    if (withTimeoutOrNull(3_000) { completed.await(); true } != true) {
      state.updateAndGet {
        if (id >= it.querySequence &&
          it.query == DesktopNotificationQuery.REFRESHING &&
          queryCallbacks.containsKey(id)
        ) {
          it.copy(query = DesktopNotificationQuery.TIMED_OUT, fresh = false)
        } else it
      }
      trace.offer(MacNotificationTrace(id, MacNotificationStage.QUERY_TIMEOUT, state.get().authorization, nowMs()))
    }
    return snapshot()
  }

  suspend fun request(
    enabled: Boolean,
    allowed: Boolean,
    stillEligible: () -> Boolean,
  ): DesktopNotificationAccessStatus {
    if (!enabled || !allowed ||
      closed.get() || !guiEligible.get() || !stillEligible()
    ) return snapshot()
    val before = snapshot()
    NotifyDebug.log(
      "request gates enabled=${enabled} allowed=${allowed} " +
        "closed=${closed.get()} gui=${guiEligible.get()} still=${stillEligible()} before=${before}",
    )
    // When access is denied, the settings are opened directly, with no permit and no action state.
    if (before.authorization == DesktopNotificationAuthorization.DENIED) {
      NotifyDebug.log("denied -> direct settings")
      return try {
        bridge.eb_notification_open_settings()
        snapshot().copy(settingsRoute = DesktopNotificationSettingsRoute.TARGET_DISPATCHED)
      } catch (_: Exception) {
        snapshot()
      } catch (_: LinkageError) {
        snapshot()
      }
    }
    // A stale, unknown or busy snapshot only triggers a refresh; the caller has to call request
    // again to act on the new status.
    if (
      before.authorization != DesktopNotificationAuthorization.DENIED &&
        (
          !before.fresh ||
            before.authorization == DesktopNotificationAuthorization.UNKNOWN ||
            before.query != DesktopNotificationQuery.IDLE
          )
    ) {
      return refresh()
    }
    // Once a prompt has been attempted, a still undetermined status does not show it again.
    if (before.authorization == DesktopNotificationAuthorization.NOT_DETERMINED &&
      before.permissionPromptAttempted
    ) return before
    if (before.authorization == DesktopNotificationAuthorization.AUTHORIZED) return before
    if (!actionPending.compareAndSet(false, true)) {
      NotifyDebug.log("blocked: actionPending")
      return snapshot()
    }
    NotifyDebug.log(
      "dispatch action=${
        if (before.authorization == DesktopNotificationAuthorization.NOT_DETERMINED) 0 else 1
      }",
    )
    // A null permit blocks the action. A granted permit is released by the callback's final event,
    // by the cancel branch, or by actionFailed.
    val permit = consent.acquire()
    if (permit == null) {
      NotifyDebug.log("blocked: no consent permit")
      actionPending.set(false)
      return snapshot()
    }
    // Action 0 asks for authorization, 1 opens the system notification settings.
    val action = if (before.authorization == DesktopNotificationAuthorization.NOT_DETERMINED) 0 else 1
    val id = sequence.incrementAndGet()
    val episode = foregroundEpisode.get()
    val completed = CompletableDeferred<Unit>()
    var nativePending = false
    state.updateAndGet {
      it.copy(
        operation = if (action == 0) DesktopNotificationOperation.REQUESTING else DesktopNotificationOperation.OPENING_SETTINGS,
        settingsRoute = DesktopNotificationSettingsRoute.NONE,
      )
    }
    // Kind 1 is an intermediate step; any other kind ends the action. Example: kind 2 with error 0
    // gives IDLE and keeps the route, kind 4 gives GENERIC_FALLBACK, and kind 8 sets both
    // operation and route to FAILED.
    val callback = MacBridge.NotificationAccessCallback { kind, raw, returned, error, at ->
      if (!actionCallbacks.containsKey(id)) return@NotificationAccessCallback
      val stage = when (kind) {
        1 -> MacNotificationStage.API_BEFORE
        2 -> MacNotificationStage.API_RETURN
        3 -> MacNotificationStage.TARGET_SETTINGS_DISPATCHED
        4 -> MacNotificationStage.GENERIC_SETTINGS_FALLBACK
        5 -> MacNotificationStage.STATUS_CHANGED
        6 -> MacNotificationStage.CANCELLED
        else -> MacNotificationStage.FAILED
      }
      // The native error details are read only when the API returns, which is kind 2.
      val nativeError = if (kind == 2) readNativeError() else null
      trace.offer(
        MacNotificationTrace(
          id,
          stage,
          authorization(raw),
          at,
          if (kind == 2) returned == 1 else null,
          error.coerceIn(0, 3),
          nativeError?.first,
          nativeError?.second,
          nativeError?.third,
        ),
      )
      if (kind == 1 && action == 0) {
        state.updateAndGet { it.copy(permissionPromptAttempted = true) }
      }
      if (kind != 1) {
        // A new sequence id lets the status reported with the action override any earlier query
        // result.
        applyRaw(sequence.incrementAndGet(), episode, raw, at)
        state.updateAndGet {
          val operation = if (kind == 8 || error != 0) {
            DesktopNotificationOperation.FAILED
          } else {
            DesktopNotificationOperation.IDLE
          }
          val route = when (kind) {
            3 -> DesktopNotificationSettingsRoute.TARGET_DISPATCHED
            4 -> DesktopNotificationSettingsRoute.GENERIC_FALLBACK
            8 -> DesktopNotificationSettingsRoute.FAILED
            else -> it.settingsRoute
          }
          it.copy(
            operation = operation,
            settingsRoute = route,
          )
        }
        actionCallbacks.remove(id)
        actionPending.set(false)
        consent.release(permit)
        completed.complete(Unit)
      }
    }
    actionCallbacks[id] = callback
    trace.offer(MacNotificationTrace(id, MacNotificationStage.DISPATCH, before.authorization, nowMs()))
    try {
      // The generation is read before eligibility is checked again and is handed to the native
      // action.
      val generation = bridge.eb_input_access_generation()
      // Eligibility can change between the entry gates and this point, so it is checked again just
      // before dispatch.
      if (guiEligible.get() && stillEligible() && !closed.get()) {
        nativePending = true
        bridge.eb_notification_gui_action(action, generation, callback)
      } else {
        actionCallbacks.remove(id)
        actionPending.set(false)
        consent.release(permit)
        state.updateAndGet { it.copy(operation = DesktopNotificationOperation.IDLE) }
        trace.offer(MacNotificationTrace(id, MacNotificationStage.CANCELLED, before.authorization, nowMs()))
      }
    } catch (_: Exception) {
      actionFailed(id, permit)
      nativePending = false
    } catch (_: LinkageError) {
      actionFailed(id, permit)
      nativePending = false
    }
    // On timeout the action stays pending: actionPending and the permit are held until the native
    // callback finally answers.
    if (nativePending && withTimeoutOrNull(3_000) { completed.await(); true } != true) {
      state.updateAndGet {
        if (actionCallbacks.containsKey(id) &&
          it.operation in setOf(
            DesktopNotificationOperation.REQUESTING,
            DesktopNotificationOperation.OPENING_SETTINGS,
          )
        ) {
          it.copy(operation = DesktopNotificationOperation.PENDING_AFTER_TIMEOUT)
        } else it
      }
      trace.offer(MacNotificationTrace(id, MacNotificationStage.PENDING_TIMEOUT, state.get().authorization, nowMs()))
    }
    return snapshot()
  }

  /**
   * Drops the result if the controller is closed or the id is older than the applied one. A known
   * status with a non-negative time and an unchanged episode becomes IDLE and fresh.
   */
  private fun applyRaw(id: Long, episode: Long, raw: Int, at: Long) {
    if (closed.get()) return
    state.updateAndGet { old ->
      if (id < old.querySequence) old else {
        val value = authorization(raw)
        // A negative timestamp counts as unknown: the query becomes FAILED and sampledAtMonotonic becomes
        // null.
        val known = value != DesktopNotificationAuthorization.UNKNOWN && at >= 0
        old.copy(
          authorization = value,
          query = if (known) DesktopNotificationQuery.IDLE else DesktopNotificationQuery.FAILED,
          sampledAtMonotonic = at.takeIf { it >= 0 },
          querySequence = id,
          fresh = known && episode == foregroundEpisode.get(),
        )
      }
    }
  }

  private fun queryFailed(id: Long) {
    // Does nothing if the callback has already consumed this id.
    if (queryCallbacks.remove(id) == null) return
    queryPending.set(false)
    state.updateAndGet {
      if (id < it.querySequence) it else it.copy(query = DesktopNotificationQuery.FAILED, fresh = false)
    }
    trace.offer(MacNotificationTrace(id, MacNotificationStage.FAILED, DesktopNotificationAuthorization.UNKNOWN, nowMs()))
  }

  private fun actionFailed(id: Long, permit: Long) {
    if (actionCallbacks.remove(id) == null) return
    actionPending.set(false)
    consent.release(permit)
    state.updateAndGet {
      // freshness is only cleared for an id that is not older than the applied query, while the
      // operation always becomes FAILED.
      it.copy(fresh = if (id < it.querySequence) it.fresh else false, operation = DesktopNotificationOperation.FAILED)
    }
    trace.offer(MacNotificationTrace(id, MacNotificationStage.FAILED, DesktopNotificationAuthorization.UNKNOWN, nowMs()))
  }

  /**
   * The text is truncated to 128 and 240 characters, and line breaks are flattened so each trace
   * record stays on one output line.
   */
  private fun readNativeError(): Triple<String?, Int?, String?>? =
    try {
      val domain = bridge.eb_notification_last_error_domain()?.take(128)
      val code = bridge.eb_notification_last_error_code()
      val text = bridge.eb_notification_last_error_description()
        ?.replace('\n', ' ')
        ?.replace('\r', ' ')
        ?.take(240)
      Triple(domain, code, text)
    } catch (_: Exception) {
      null
    } catch (_: LinkageError) {
      null
    }

  /**
   * Records past the 64 limit are still taken off the queue but discarded.
   */
  @Synchronized
  private fun flushTrace() {
    while (true) {
      val record = trace.poll() ?: return
      if (emitted < 64) {
        emitted++
        traceOutput(record)
      }
    }
  }

  /**
   * Any value outside 0..3 maps to UNKNOWN, which applyRaw treats as a failed query.
   */
  private fun authorization(raw: Int) = when (raw) {
    0 -> DesktopNotificationAuthorization.NOT_DETERMINED
    1 -> DesktopNotificationAuthorization.DENIED
    2 -> DesktopNotificationAuthorization.AUTHORIZED
    3 -> DesktopNotificationAuthorization.PROVISIONAL
    else -> DesktopNotificationAuthorization.UNKNOWN
  }
}

/**
 * Prints each record as one JSON line; null fields are written as JSON null.
 */
private fun printNotificationTrace(record: MacNotificationTrace) = println(buildJsonObject {
    put("record", "notification_access")
    put("sequence", record.sequence)
    put("stage", record.stage.name.lowercase())
    put("authorization", record.authorization.name.lowercase())
    put("continuous_ms", record.atMs)
    put("returned", record.returned)
    put("error_category", record.errorCategory)
    put("error_domain", record.errorDomain)
    put("error_code", record.errorCode)
    put("error_description", record.errorDescription)
    put("qualification", "unqualified")
})
