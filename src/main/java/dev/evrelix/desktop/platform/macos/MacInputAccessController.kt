/*
 * Tracks macOS input-access permission, both the cg flag and the hid code, and runs at most one
 * native request or settings-opening attempt at a time. snapshot() reads current access through
 * readAccess and folds it into the shared atomic state. request() checks its gates and takes a
 * consent token, then registers a callback and dispatches the native action. It waits up to 3 s
 * for that callback, which updates state, releases the token and clears inFlight.
 * setGuiEligible(true) must be called before request() does anything. Trace records are queued and
 * then flushed, at most 64 per controller, to traceOutput.
 */
package dev.evrelix.desktop.platform.macos

import dev.evrelix.desktop.runtime.DesktopAccessRequestState
import dev.evrelix.desktop.runtime.DesktopInputAccessStatus
import dev.evrelix.desktop.runtime.DesktopPermissionState
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class MacInputAccessController(
    private val bridge: MacBridge,
    private val readAccess: () -> Pair<Boolean?, Int>,
    private val traceOutput: (MacInputAccessTrace) -> Unit = ::printInputAccessTrace,
    private val consent: MacConsentPermit = MacConsentPermit(),
) {
    /**
     * Shared between caller threads and native callbacks, so each change is a copy made inside
     * updateAndGet.
     */
    private val state = AtomicReference(DesktopInputAccessStatus())
    /**
     * Allows one attempt at a time; it is cleared by the finishing callback, or by request's
     * finally block when nothing was dispatched.
     */
    private val inFlight = AtomicBoolean(false)
    /**
     * Limits automatic requests to one. Stages 7 and 9 of an automatic REQUEST reset it, and so
     * does an undispatched GUI_NOT_READY attempt.
     */
    private val automaticallyAttempted = AtomicBoolean(false)
    /**
     * Once any callback reports stage 1, 2 or 4, later attempts choose OPEN_SETTINGS instead of
     * REQUEST.
     */
    private val requestCalled = AtomicBoolean(false)
    private val guiEligible = AtomicBoolean(false)
    private val sequence = AtomicLong(0)
    /**
     * Holds each dispatched callback until a finishing stage removes it; cleanupComplete() reports
     * when none remain.
     */
    private val callbacks = ConcurrentHashMap<Long, MacBridge.InputAccessCallback>()
    /**
     * offer() drops records once 32 are waiting instead of blocking the native callback thread.
     */
    private val trace = ArrayBlockingQueue<MacInputAccessTrace>(32)
    /**
     * Guarded by the monitor taken in flushTrace.
     */
    private var emitted = 0
    private var traceLimitReported = false

    fun snapshot(): DesktopInputAccessStatus {
        try {
            // Any Exception or LinkageError from reading marks everything UNAVAILABLE. The request
            // fields of the state are kept as they were.
            val values = readAccess()
            state.updateAndGet {
                it.copy(
                    cg = cgState(values.first),
                    hid = hidState(values.second),
                )
            }
        } catch (e: Exception) {
            markUnavailable()
        } catch (e: LinkageError) {
            markUnavailable()
        }
        flushTrace()
        return state.get()
    }

    fun setGuiEligible(eligible: Boolean) {
        // Calls the bridge only when eligibility actually changes.
        if (guiEligible.getAndSet(eligible) == eligible) return
        try {
            bridge.eb_input_access_set_gui_eligible(if (eligible) 1 else 0)
        } catch (e: Exception) {
            markUnavailable()
        } catch (e: LinkageError) {
            markUnavailable()
        }
    }

    fun cancelPending() {
        try {
            bridge.eb_input_access_cancel()
        } catch (e: Exception) {
            markUnavailable()
        } catch (e: LinkageError) {
            markUnavailable()
        }
    }

    /**
     * A caller rejected by any gate gets the current snapshot and no native call is made.
     */
    suspend fun request(
        automatic: Boolean,
        automaticAllowed: Boolean,
        enabled: Boolean,
        stillEligible: () -> Boolean = { true },
    ): DesktopInputAccessStatus {
        if (!enabled || !guiEligible.get() || !stillEligible() || (automatic && !automaticAllowed)) return snapshot()
        // A second caller arriving while an attempt is in flight returns at once with the
        // snapshot.
        if (!inFlight.compareAndSet(false, true)) return snapshot()
        var scheduled = false
        var consentToken: Long? = null
        try {
            val initial = snapshot()
            if (initial.granted || initial.request == DesktopAccessRequestState.UNAVAILABLE) return initial
            // Automatic attempts proceed only while hid is still UNKNOWN and no automatic attempt
            // has been claimed.
            if (
                automatic &&
                (initial.hid != DesktopPermissionState.UNKNOWN || automaticallyAttempted.get())
            ) {
                return initial
            }
            // For example, hid UNKNOWN with no earlier request gives REQUEST, while hid DENIED
            // gives OPEN_SETTINGS.
            val action =
                if (initial.hid == DesktopPermissionState.UNKNOWN && !requestCalled.get()) MacInputAccessAction.REQUEST
                else MacInputAccessAction.OPEN_SETTINGS
            // Automatic attempts never open settings.
            if (automatic && action != MacInputAccessAction.REQUEST) return initial
            val acquired = consent.acquire()
            if (acquired == null) return initial
            consentToken = acquired
            // The automatic flag is claimed only after the token is held; if another claim won,
            // the token is given back here.
            if (automatic && !automaticallyAttempted.compareAndSet(false, true)) {
                consent.release(acquired)
                consentToken = null
                return initial
            }
            val origin =
                if (automatic) MacInputAccessOrigin.VISIBLE_GUI_STARTUP else MacInputAccessOrigin.USER_ACTION
            state.updateAndGet {
                it.copy(request = DesktopAccessRequestState.REQUESTING, automaticAttempted = automaticallyAttempted.get())
            }
            // Attempt ids start at 1 and key both callbacks and trace records.
            val attempt = sequence.incrementAndGet()
            val completed = CompletableDeferred<Unit>()
            // Stage 1 only announces the native call; every other stage finishes the attempt.
            val callback = MacBridge.InputAccessCallback { stage, granted, cgGranted, hidAccess, timestamp ->
                val cg = cgState(cgGranted == 1)
                val hid = hidState(hidAccess)
                // Any code not listed, 7 included, is traced as GUI_NOT_READY.
                val mappedStage = when (stage) {
                    1 -> MacInputAccessStage.NATIVE_API_BEFORE
                    2 -> MacInputAccessStage.NATIVE_API_RETURN
                    3 -> MacInputAccessStage.ALREADY_GRANTED
                    4 -> MacInputAccessStage.ALREADY_REQUESTED
                    5 -> MacInputAccessStage.SETTINGS_OPENED
                    6 -> MacInputAccessStage.SETTINGS_FAILED
                    8 -> MacInputAccessStage.EXISTING_DENIAL
                    9 -> MacInputAccessStage.CANCELLED
                    else -> MacInputAccessStage.GUI_NOT_READY
                }
                if (stage == 1 || stage == 2 || stage == 4) {
                    requestCalled.set(true)
                }
                // Lets a later automatic start retry after the GUI was not ready or the request
                // was cancelled.
                if ((stage == 7 || stage == 9) &&
                    automatic && action == MacInputAccessAction.REQUEST
                ) {
                    automaticallyAttempted.set(false)
                }
                // A cancelled REQUEST counts as never made, so the next attempt chooses REQUEST
                // again.
                if (stage == 9 && action == MacInputAccessAction.REQUEST) {
                    requestCalled.set(false)
                }
                // Only stage 2 carries the native return value; every other stage records null.
                val finalResult =
                    if (stage == 2) granted == 1 else null
                trace.offer(
                    MacInputAccessTrace(
                        attempt = attempt,
                        origin = origin,
                        action = action,
                        stage = mappedStage,
                        returned = finalResult,
                        cg = cg,
                        hid = hid,
                        atMs = timestamp,
                    )
                )
                // Stage 1 is only traced. Any other stage sets the final request state,
                // unregisters the callback, releases the token and frees the controller.
                if (stage != 1) {
                    state.updateAndGet {
                        it.copy(
                            request = when (stage) {
                                2, 3, 4 -> DesktopAccessRequestState.REQUESTED
                                5 -> DesktopAccessRequestState.SETTINGS_OPENED
                                6 -> DesktopAccessRequestState.UNAVAILABLE
                                8 -> DesktopAccessRequestState.NOT_REQUESTED
                                else -> DesktopAccessRequestState.GUI_NOT_READY
                            },
                            requestReturnValue = finalResult,
                            automaticAttempted = automaticallyAttempted.get(),
                            cg = cg,
                            hid = hid,
                        )
                    }
                    callbacks.remove(attempt)
                    consent.release(acquired)
                    inFlight.set(false)
                    completed.complete(Unit)
                }
            }
            callbacks[attempt] = callback
            trace.offer(
                MacInputAccessTrace(
                    attempt = attempt,
                    origin = origin,
                    action = action,
                    stage = MacInputAccessStage.CALLER_DISPATCH,
                    cg = initial.cg,
                    hid = initial.hid,
                )
            )
            flushTrace()
            try {
                scheduled = true
                // The generation is read before the eligibility recheck and passed along with the
                // action.
                val generation = bridge.eb_input_access_generation()
                // Eligibility may have changed since the gates at the top, so it is checked again
                // right before dispatch.
                if (guiEligible.get() && stillEligible()) {
                    bridge.eb_input_access_action(
                        if (action == MacInputAccessAction.REQUEST) 0 else 1,
                        generation,
                        callback,
                    )
                } else {
                    // Nothing was dispatched, so scheduled is false and the finally block frees
                    // inFlight and the token.
                    callbacks.remove(attempt)
                    scheduled = false
                    state.updateAndGet {
                        it.copy(request = DesktopAccessRequestState.GUI_NOT_READY, automaticAttempted = false)
                    }
                    automaticallyAttempted.set(false)
                    trace.offer(
                        MacInputAccessTrace(
                            attempt = attempt,
                            origin = origin,
                            action = action,
                            stage = MacInputAccessStage.CANCELLED,
                            cg = initial.cg,
                            hid = initial.hid,
                        )
                    )
                }
            } catch (e: Exception) {
                // A bridge failure marks the state UNAVAILABLE and likewise leaves cleanup to the
                // finally block.
                callbacks.remove(attempt)
                scheduled = false
                markUnavailable()
                trace.offer(
                    MacInputAccessTrace(
                        attempt = attempt,
                        origin = origin,
                        action = action,
                        stage = MacInputAccessStage.BRIDGE_UNAVAILABLE,
                        cg = DesktopPermissionState.UNAVAILABLE,
                        hid = DesktopPermissionState.UNAVAILABLE,
                    )
                )
            } catch (e: LinkageError) {
                callbacks.remove(attempt)
                scheduled = false
                markUnavailable()
                trace.offer(
                    MacInputAccessTrace(
                        attempt = attempt,
                        origin = origin,
                        action = action,
                        stage = MacInputAccessStage.BRIDGE_UNAVAILABLE,
                        cg = DesktopPermissionState.UNAVAILABLE,
                        hid = DesktopPermissionState.UNAVAILABLE,
                    )
                )
            }
            if (scheduled) {
                // A timeout only writes a TIMED_OUT trace. The callback stays registered and
                // inFlight stays set until it arrives.
                val finished =
                    withTimeoutOrNull(3000L) { completed.await(); true } == true
                if (!finished) {
                    trace.offer(
                        MacInputAccessTrace(
                            attempt = attempt,
                            origin = origin,
                            action = action,
                            stage = MacInputAccessStage.TIMED_OUT,
                            cg = state.get().cg,
                            hid = state.get().hid,
                        )
                    )
                }
            }
            // Reads access again so the returned status includes whatever the callback wrote.
            return snapshot()
        } finally {
            // When the native call was dispatched, its callback owns clearing inFlight and
            // releasing the consent token, and may already have done so for a next attempt to
            // start. This covers a timed-out attempt, which stays in flight until the late
            // callback arrives.
            if (!scheduled) {
                inFlight.set(false)
            }
            if (!scheduled) {
                consentToken?.let(consent::release)
            }
            flushTrace()
        }
    }

    /**
     * True once no dispatched callback is still waiting to finish.
     */
    fun cleanupComplete(): Boolean = callbacks.isEmpty()

    /**
     * Leaves requestReturnValue and automaticAttempted unchanged.
     */
    private fun markUnavailable() {
        state.updateAndGet {
            it.copy(
                cg = DesktopPermissionState.UNAVAILABLE,
                hid = DesktopPermissionState.UNAVAILABLE,
                request = DesktopAccessRequestState.UNAVAILABLE,
            )
        }
    }

    /**
     * Callers on several threads may drain the queue at once; the lock keeps emitted and
     * traceLimitReported consistent.
     */
    private fun flushTrace() = synchronized(this) {
        while (true) {
            val next = trace.poll() ?: break
            // At most 64 records are emitted over the controller's lifetime; after that, one
            // marker line is printed and the remaining records are discarded.
            if (emitted < 64) {
                emitted += 1
                traceOutput(next)
            } else if (!traceLimitReported) {
                traceLimitReported = true
                println("input_access_trace=incomplete_limit")
            }
        }
    }

    /**
     * A false cg value maps to UNKNOWN, not DENIED.
     */
    private fun cgState(value: Boolean?): DesktopPermissionState = when (value) {
        true -> DesktopPermissionState.GRANTED
        false -> DesktopPermissionState.UNKNOWN
        null -> DesktopPermissionState.UNAVAILABLE
    }

    /**
     * For example, hid code 0 gives DENIED, while a code such as 2 gives UNAVAILABLE.
     */
    private fun hidState(value: Int): DesktopPermissionState = when (value) {
        -1 -> DesktopPermissionState.UNKNOWN
        0 -> DesktopPermissionState.DENIED
        1 -> DesktopPermissionState.GRANTED
        else -> DesktopPermissionState.UNAVAILABLE
    }

}

internal fun printInputAccessTrace(record: MacInputAccessTrace) {
    // Writes one JSON object per line, with enum names in lowercase.
    val line = buildJsonObject {
        put("record", "input_access_request")
        put("attempt", record.attempt)
        put("origin", record.origin.name.lowercase())
        put("action", record.action.name.lowercase())
        put("stage", record.stage.name.lowercase())
        put("cg", record.cg.name.lowercase())
        put("hid", record.hid.name.lowercase())
        // Absent return values and timestamps are written as JSON null rather than being omitted.
        put("returned", record.returned?.let(::JsonPrimitive) ?: JsonNull)
        put("continuous_ms", record.atMs?.let(::JsonPrimitive) ?: JsonNull)
        put("qualification", "unqualified")
    }.toString()
    println(line)
}
