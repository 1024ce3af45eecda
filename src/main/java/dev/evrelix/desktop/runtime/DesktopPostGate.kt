/*
 * Screens engine input while a desktop boundary is pending. If the session is active and the input
 * or queue holds an explicit Disable, Pause or ExplicitExit, it first feeds the session an
 * observation-loss input, then replays only selected events. Input left with no events and no
 * evidence is skipped, and the current state is returned. commandAt keeps command timestamps from
 * falling below the floor set at that loss.
 */
package dev.evrelix.desktop.runtime

import dev.evrelix.core.AppState
import dev.evrelix.core.EngineEvent
import dev.evrelix.core.EngineSession
import dev.evrelix.core.EventPayload
import dev.evrelix.core.Phase
import dev.evrelix.core.ReducerInput
import dev.evrelix.core.SourceEvidence
import dev.evrelix.core.SourceHealth
import dev.evrelix.core.SourceKind
import dev.evrelix.core.TimePoint
import dev.evrelix.core.UnavailableReason
import dev.evrelix.desktop.platform.DesktopBoundaryState

class DesktopPostGate {
    // Earliest time a command may be stamped with after a boundary loss was injected.
    private var commandFloor: TimePoint? = null

    /**
     * A captured time counts only in the current epoch, otherwise now is used; a same-epoch floor
     * then lifts earlier times, e.g. floor 500ms and captured 300ms give 500ms.
     */
    fun commandAt(captured: TimePoint?, now: TimePoint): TimePoint {
        val at = captured?.takeIf { it.epoch == now.epoch } ?: now
        return commandFloor?.takeIf { it.epoch == now.epoch && at.monotonicMs < it.monotonicMs } ?: at
    }

    suspend fun accept(
        session: EngineSession,
        input: ReducerInput,
        queued: List<EngineEvent> = emptyList(),
        boundary: DesktopBoundaryState = DesktopBoundaryState(),
    ): AppState {
        // A pending boundary with an explicit command first records an observation loss,
        // then only the commands and their companions are replayed.
        val effective = if (
            boundary.pending &&
            !session.state.inactive &&
            (input.events + queued).any { it.payload.isExplicitCommand }
        ) {
            // The loss is accepted before the filtered input so the session sees it first; queued
            // events only trigger this path and are not replayed.
            session.accept(loss(session.state, input.processedAt, UnavailableReason.OBSERVATION_LOST))
            commandFloor = input.processedAt
            afterLoss(input)
        } else {
            input
        }
        // If afterLoss filters out every event, the session is not called at all.
        return if (effective.events.isEmpty() && effective.evidence.isEmpty()) {
            session.state
        } else {
            session.accept(effective)
        }
    }

    private val EventPayload.isExplicitCommand: Boolean
        get() = this == EventPayload.Disable ||
            this == EventPayload.Pause ||
            this == EventPayload.ExplicitExit

    /**
     * A session already Off, Paused or Unavailable does not take the loss path.
     */
    private val AppState.inactive: Boolean
        get() = phase == Phase.Off || phase is Phase.Paused || phase is Phase.Unavailable

    fun loss(
        state: AppState,
        processedAt: TimePoint,
        reason: UnavailableReason = UnavailableReason.NOTIFICATION_UNCERTAIN,
    ): ReducerInput {
        val event = EngineEvent("desktop-boundary-loss-$processedAt", processedAt, EventPayload.ObservationLost(reason))
        // INPUT and LIFECYCLE are marked AMBIGUOUS, keeping each registration generation, or 0
        // when that source has no evidence.
        val evidence = listOf(SourceKind.INPUT, SourceKind.LIFECYCLE).map { source ->
            SourceEvidence(source, state.evidence[source]?.registrationGeneration ?: 0L, processedAt, SourceHealth.AMBIGUOUS)
        }
        return ReducerInput(processedAt, listOf(event), evidence)
    }

    fun afterLoss(input: ReducerInput): ReducerInput {
        // Keeps commands, PostResolved and SaveSettings, stamped with processedAt, and drops all
        // input evidence.
        val events = input.events
            .filter { it.payload.isExplicitCommand || it.payload is EventPayload.PostResolved || it.payload is EventPayload.SaveSettings }
            .map { it.copy(time = input.processedAt) }
        return ReducerInput(input.processedAt, events)
    }
}
