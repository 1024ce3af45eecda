package dev.evrelix.core

/**
 * The rules of the break cycle. Time moves only as far as both sources have reported (the
 * evidence frontier), so a gap in observation never reads as rest.
 */
internal class Reducer(private var state: AppState) {
    private val effects = mutableListOf<EngineEffect>()

    fun reduce(input: ReducerInput): Pair<AppState, List<EngineEffect>> {
        // Times of an earlier run's clock are not comparable with this one, so its cycle starts anew.
        val running = state.phase.runningSince()
        if (running != null && running.epoch != input.processedAt.epoch) startCycle(input.processedAt)
        if (state.sleepingSince?.epoch.let { it != null && it != input.processedAt.epoch }) {
            state = state.copy(sleepingSince = null)
        }
        val accepted = input.evidence.filterNot { stale(it.source, it.registrationGeneration, it.at) }
        state = state.copy(evidence = state.evidence + accepted.associateBy { it.source })
        val frontier = frontier()
        input.events
            .filterNot { event -> event.source != null && event.generation != null && stale(event.source, event.generation, event.time) }
            .sortedBy { it.time.monotonicMs }
            .forEach { event ->
                frontier?.let { advanceTo(earliest(it, event.time)) }
                apply(event)
            }
        frontier?.let(::advanceTo)
        if (accepted.any { it.health == SourceHealth.AMBIGUOUS }) lose(UnavailableReason.OBSERVATION_LOST)
        val phase = state.phase
        val recovered = frontier()
        // Only healthy evidence for both kinds after the loss ends an observation gap.
        if (phase is Phase.Unavailable && phase.reason != UnavailableReason.NOTIFICATION_UNCERTAIN &&
            accepted.isNotEmpty() && recovered != null
        ) startCycle(recovered)
        return state to effects.toList()
    }

    private fun stale(source: SourceKind, generation: Long, at: TimePoint): Boolean {
        val registered = state.evidence[source] ?: return false
        return registered.at.epoch == at.epoch && generation < registered.registrationGeneration
    }

    private fun frontier(): TimePoint? {
        val input = state.evidence[SourceKind.INPUT] ?: return null
        val lifecycle = state.evidence[SourceKind.LIFECYCLE] ?: return null
        if (input.health != SourceHealth.HEALTHY || lifecycle.health != SourceHealth.HEALTHY) return null
        if (input.at.epoch != lifecycle.at.epoch) return null
        return earliest(input.at, lifecycle.at)
    }

    private fun apply(event: EngineEvent) {
        val phase = state.phase
        when (val payload = event.payload) {
            EventPayload.Enable -> if (phase == Phase.Off) startCycle(event.time)
            EventPayload.Resume -> if (phase is Phase.Paused) startCycle(event.time)
            EventPayload.Disable, EventPayload.ExplicitExit -> moveTo(Phase.Off)
            EventPayload.Pause -> if (phase != Phase.Off && phase !is Phase.Paused) moveTo(Phase.Paused(event.time))
            EventPayload.Recover ->
                if (phase == Phase.Unavailable(UnavailableReason.NOTIFICATION_UNCERTAIN)) startCycle(event.time)
            EventPayload.DesktopSleepStarted -> state = state.copy(sleepingSince = event.time)
            EventPayload.DesktopWoke -> state = state.copy(sleepingSince = null)
            is EventPayload.DeadlineReached ->
                if (phase is Phase.Reminder && payload.token == PostToken(state.cycle, phase.attempt)) {
                    moveTo(phase.copy(late = true))
                }
            is EventPayload.ObservationLost -> {
                // The lost kinds stay ambiguous until a newer report says otherwise.
                state = state.copy(
                    evidence = state.evidence.mapValues { (kind, evidence) ->
                        if (event.source == null || event.source == kind) evidence.copy(health = SourceHealth.AMBIGUOUS) else evidence
                    },
                )
                lose(payload.reason)
            }
            is EventPayload.PostResolved ->
                if (payload.outcome == PostOutcome.Uncertain) lose(UnavailableReason.NOTIFICATION_UNCERTAIN)
            is EventPayload.SaveSettings -> state = state.copy(
                saved = payload.settings,
                active = if (phase == Phase.Off || phase is Phase.Paused) payload.settings else state.active,
            )
            is EventPayload.DesktopActivity -> activity(payload.summary, event.time.epoch)
        }
    }

    private fun activity(summary: DesktopActivitySummary, epoch: String) {
        val times = (
            summary.presses +
                (summary.motionSegments + summary.holdSegments).flatMap { listOf(it.start, it.observedUntil) }
            ).filter { it.epoch == epoch }
        val first = times.minByOrNull { it.monotonicMs } ?: return
        val last = times.maxBy { it.monotonicMs }
        frontier()?.let { advanceTo(earliest(it, first)) }
        when (val phase = state.phase) {
            is Phase.Working -> moveTo(
                Phase.Working(
                    if (phase.lastActivity == null) first else phase.startedAt,
                    latest(last, phase.lastActivity ?: last),
                ),
            )
            is Phase.Reminder -> moveTo(phase.copy(restFrom = latest(last, phase.restFrom)))
            is Phase.RestDone -> {
                startCycle(first)
                moveTo(Phase.Working(first, last))
            }
            else -> {}
        }
    }

    private fun advanceTo(at: TimePoint) {
        val minute = 60_000L
        when (val phase = state.phase) {
            is Phase.Working -> {
                val last = phase.lastActivity ?: return
                if (last.epoch != at.epoch) return
                val due = phase.startedAt.plusMillis(state.active.workMinutes * minute)
                val rested = last.plusMillis(state.active.restMinutes * minute)
                // No work is due while the computer sleeps; a long enough sleep is a rest.
                val awakeUntil = state.sleepingSince?.let { earliest(it, at) } ?: at
                if (due.monotonicMs < rested.monotonicMs && due.monotonicMs <= awakeUntil.monotonicMs) {
                    remind(due)
                    advanceTo(at)
                } else if (rested.monotonicMs <= at.monotonicMs) {
                    // An own rest restarts the cycle without a count.
                    startCycle(rested)
                }
            }
            is Phase.Reminder -> {
                if (phase.restFrom.epoch != at.epoch) return
                val rested = phase.restFrom.plusMillis(state.active.restMinutes * minute)
                if (rested.monotonicMs <= at.monotonicMs) complete(phase, rested)
            }
            else -> {}
        }
    }

    private fun remind(at: TimePoint) {
        val attempt = state.attempt + 1
        state = state.copy(attempt = attempt)
        moveTo(
            Phase.Reminder(
                attempt = attempt,
                exerciseId = "E-${(attempt - 1) % 4 + 1}",
                startedAt = at,
                windowEnd = at.plusMillis(state.active.windowMinutes * 60_000L),
                late = false,
                restFrom = at,
            ),
        )
    }

    private fun complete(reminder: Phase.Reminder, at: TimePoint) {
        val bonus = at.monotonicMs <= reminder.windowEnd.monotonicMs
        val result = RestResult(reminder.attempt, if (bonus) Outcome.ON_TIME else Outcome.LATE, at)
        val progress = state.progress
        state = state.copy(
            lastResult = result,
            progress = if (!bonus) progress else progress.copy(
                total = progress.total + 1,
                streak = progress.streak + 1,
                badges = progress.badges + if ((progress.streak + 1) % 10 == 0L) 1 else 0,
            ),
        )
        moveTo(Phase.RestDone(result))
    }

    private fun lose(reason: UnavailableReason) {
        if (state.phase.runningSince() != null) moveTo(Phase.Unavailable(reason))
    }

    // The phase moves first, so a reminder it ends is cancelled under its own cycle.
    private fun startCycle(at: TimePoint) {
        moveTo(Phase.Working(at))
        state = state.copy(cycle = state.cycle + 1, active = state.saved)
    }

    /** Changes the phase and emits what leaving the old one and entering the new one calls for. */
    private fun moveTo(next: Phase) {
        val before = state.phase
        if (before is Phase.Reminder && (next !is Phase.Reminder || next.attempt != before.attempt)) {
            effects += EngineEffect.CancelNotification("cancel-${before.notificationId}", before.notificationId)
            effects += EngineEffect.CancelDeadline(PostToken(state.cycle, before.attempt))
        }
        state = state.copy(phase = next)
        if (next is Phase.Reminder && (before !is Phase.Reminder || before.attempt != next.attempt)) {
            effects += EngineEffect.PostNotification(
                PostRequest("post-${next.notificationId}", next.notificationId, PostToken(state.cycle, next.attempt), NotificationKind.REMINDER, next.exerciseId),
            )
            effects += EngineEffect.ScheduleDeadline(PostToken(state.cycle, next.attempt), next.windowEnd)
        }
        if (next is Phase.RestDone && before != next) {
            val id = "rest-finished-${next.result.attempt}"
            effects += EngineEffect.PostNotification(
                PostRequest("post-$id", id, PostToken(state.cycle, next.result.attempt), NotificationKind.REST_FINISHED),
            )
        }
        if (before.observing != next.observing) effects += EngineEffect.SetObservationEnabled(next.observing)
    }

    private fun Phase.runningSince(): TimePoint? = when (this) {
        is Phase.Working -> startedAt
        is Phase.Reminder -> startedAt
        is Phase.RestDone -> result.at
        else -> null
    }

    private fun earliest(a: TimePoint, b: TimePoint) = if (b.epoch == a.epoch && b.monotonicMs < a.monotonicMs) b else a

    private fun latest(a: TimePoint, b: TimePoint) = if (b.epoch == a.epoch && b.monotonicMs > a.monotonicMs) b else a
}
