/*
 * Drives EngineSession through DesktopPostGate with synthetic timestamps and checks its phases,
 * progress counts, emitted effects and persisted state. Each test has a fresh AtomicJsonStateStore
 * in a temp directory and a session whose effect sink appends to a shared list, so assertions read
 * effects in emission order and can clear them between steps. Helpers build TimePoints from whole
 * seconds, send commands as single events without evidence, and send steps with evidence for every
 * SourceKind up to the given second. Most tests start from enabled(): a two-minute work,
 * one-minute window, one-minute rest cycle with presses at 10, 60 and 100 seconds.
 */
package dev.evrelix.core

import dev.evrelix.desktop.runtime.DesktopPostGate
import dev.evrelix.desktop.storage.AtomicJsonStateStore
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

/**
 * Under JUnit's default lifecycle each test runs on a new instance, so the store, effect list and
 * id counter below start fresh per test.
 */
class EngineSessionTest {
    private val directory = Files.createTempDirectory("engine").resolve("LiveState")
    private val store = AtomicJsonStateStore.open(directory)
    private val effects = mutableListOf<EngineEffect>()
    private val session = EngineSession(store, { effects += it })
    private val gate = DesktopPostGate()
    /**
     * Gives every event a distinct id, e0, e1 and so on, in creation order.
     */
    private var nextId = 0

    /**
     * The monotonic and wall clocks advance together: at(130) has monotonicMs 130_000 and wall
     * time 1_700_000_130_000, in the epoch "run" unless another is given.
     */
    private fun at(seconds: Long, epoch: String = "run") = TimePoint(epoch, seconds * 1_000, 1_700_000_000_000 + seconds * 1_000)

    private fun event(seconds: Long, payload: EventPayload) = EngineEvent("e${nextId++}", at(seconds), payload)

    /**
     * One entry per SourceKind, all at the same time and generation, and healthy unless told
     * otherwise.
     */
    private fun evidence(seconds: Long, generation: Long = 1, health: SourceHealth = SourceHealth.HEALTHY) =
        SourceKind.entries.map { SourceEvidence(it, generation, at(seconds), health) }

    /**
     * An activity event from the INPUT source in generation 1, carrying a single activity
     * timestamp at the same second.
     */
    private fun press(seconds: Long) = EngineEvent(
        "e${nextId++}", at(seconds), EventPayload.DesktopActivity(DesktopActivitySummary(listOf(at(seconds)))), SourceKind.INPUT, 1,
    )

    /** Reports the given events with evidence that everything before [seconds] is known. */
    private fun step(seconds: Long, vararg events: EngineEvent, generation: Long = 1): AppState = runBlocking {
        gate.accept(session, ReducerInput(at(seconds), events.toList(), evidence(seconds, generation)))
    }

    private fun command(seconds: Long, payload: EventPayload): AppState = runBlocking {
        // No evidence is attached, so a command alone does not tell the session that time up to
        // that second is known.
        gate.accept(session, ReducerInput(at(seconds), listOf(event(seconds, payload))))
    }

    /** Work two minutes, a one-minute window, a one-minute rest. */
    private fun enabled() {
        // The settings are saved before enabling, so the first cycle already uses the short
        // timings.
        command(0, EventPayload.SaveSettings(TimingSettings(2, 1, 1)))
        command(0, EventPayload.Enable)
        // The first press starts the work clock at 10 s, so the two-minute work falls due at 130
        // s.
        step(10, press(10))
        step(60, press(60))
        step(100, press(100))
    }

    @Test
    fun `a cycle reminds with an exercise, counts a rest in the window and survives a restart`() {
        enabled()
        // The reminder arrives at the 130 s due time, and its deadline at 190 s is the one-minute
        // window after it.
        val reminder = assertIs<Phase.Reminder>(step(130).phase)
        assertEquals("E-1", reminder.exerciseId)
        val post = effects.filterIsInstance<EngineEffect.PostNotification>().single().request
        assertEquals(NotificationKind.REMINDER to "E-1", post.kind to post.exerciseId)
        assertTrue(EngineEffect.ScheduleDeadline(post.token, at(190)) in effects)
        effects.clear()

        // No press between 130 and 190 s, so the one-minute rest ends inside the window: it earns
        // the bonus and progress becomes total 1, streak 1, no badge.
        val done = step(190)
        assertEquals(true, assertIs<Phase.RestDone>(done.phase).result.bonus)
        assertEquals(Progress(1, 1, 0), done.progress)
        assertEquals(
            listOf(NotificationKind.REST_FINISHED),
            effects.filterIsInstance<EngineEffect.PostNotification>().map { it.request.kind },
        )
        // Finishing the rest cancels the reminder notification and its deadline, matched by
        // notificationId and token.
        assertTrue(effects.any { it is EngineEffect.CancelNotification && it.notificationId == post.notificationId })
        assertTrue(EngineEffect.CancelDeadline(post.token) in effects)

        assertIs<Phase.Working>(step(200, press(200)).phase)
        store.close()
        val reopened = AtomicJsonStateStore.open(directory)
        val loaded = assertIs<StoreLoad.Loaded>(runBlocking { reopened.load() }).snapshot
        // Apart from evidence, which is not persisted, the stored state equals the live one.
        assertEquals(session.state.copy(evidence = emptyMap()), loaded.state)
        // The next run's clock has another epoch, so the running cycle starts anew.
        val next = EngineSession(reopened, {}, loaded)
        // The evidence is restamped into the new epoch so it covers the new run's clock.
        val restarted = runBlocking { next.accept(ReducerInput(at(5, "next"), evidence = evidence(5, 1).map { it.copy(at = at(5, "next")) })) }
        // The new cycle starts at the first tick of the new run, with no activity yet, while
        // progress carries over.
        assertEquals(Phase.Working(at(5, "next")), restarted.phase)
        assertEquals(Progress(1, 1, 0), restarted.progress)
    }

    @Test
    fun `each ten rests in one streak earn a badge`() {
        enabled()
        step(130)
        step(190)
        // Each cycle starts at 200 × cycle: presses at +0, +50 and +100, the reminder at +120, and
        // the rest done at +180 inside the window. The nine cycles plus the first rest make ten,
        // which earns one badge.
        for (cycle in 1..9) {
            val start = 200L * cycle
            listOf(0L, 50L, 100L).forEach { step(start + it, press(start + it)) }
            step(start + 120)
            step(start + 180)
        }
        assertEquals(Progress(10, 10, 1), session.state.progress)
    }

    @Test
    fun `a rest after the window keeps total and streak without the bonus`() {
        enabled()
        step(130)
        // A press at 150 s breaks the rest, so it completes only at 210 s, after the window closed
        // at 190 s.
        step(150, press(150))
        val late = step(210)
        assertEquals(Outcome.LATE, assertIs<Phase.RestDone>(late.phase).result.outcome)
        // A late rest leaves progress at its default here.
        assertEquals(Progress(), late.progress)
    }

    @Test
    fun `an own rest while working restarts the cycle without a reminder or a count`() {
        command(0, EventPayload.SaveSettings(TimingSettings(2, 1, 1)))
        command(0, EventPayload.Enable)
        step(10, press(10))
        step(60, press(60))
        // With the last press at 60 s, one rest length of idleness ends at 120 s, before the 130 s
        // due time, so the cycle restarts at 120 s with no activity recorded.
        val restarted = step(125)
        assertEquals(Phase.Working(at(120)), restarted.phase)
        assertEquals(Progress(), restarted.progress)
        assertTrue(effects.none { it is EngineEffect.PostNotification })
        // A press at 300 s begins the restarted cycle there and also sets its last activity.
        assertEquals(Phase.Working(at(300), at(300)), step(300, press(300)).phase)
    }

    @Test
    fun `sleep counts as rest and no work falls due while asleep`() {
        enabled()
        step(130)
        // The sleep runs from 135 to 600 s, longer than the one-minute rest, and counts as that
        // rest.
        val sleep = listOf(event(135, EventPayload.DesktopSleepStarted), event(600, EventPayload.DesktopWoke))
        assertIs<Phase.RestDone>(step(601, *sleep.toTypedArray()).phase)

        step(610, press(610))
        step(660, press(660))
        step(700, press(700))
        val asleep = listOf(event(710, EventPayload.DesktopSleepStarted), event(900, EventPayload.DesktopWoke))
        // The work due at 730 s falls inside the sleep, so there is no second reminder. The new
        // cycle starts at 760 s, one rest length after the last press at 700 s.
        assertEquals(Phase.Working(at(760)), step(901, *asleep.toTypedArray()).phase)
        assertEquals(1, effects.count { it is EngineEffect.PostNotification && it.request.kind == NotificationKind.REMINDER })
    }

    @Test
    fun `losses and ambiguous evidence make it unavailable until healthy evidence for both kinds`() {
        enabled()
        // The loss comes from the current INPUT generation, so it takes effect at once.
        val lost = EngineEvent("loss", at(110), EventPayload.ObservationLost(UnavailableReason.INCOMPLETE_INPUT), SourceKind.INPUT, 1)
        assertEquals(Phase.Unavailable(UnavailableReason.INCOMPLETE_INPUT), runBlocking { session.accept(ReducerInput(at(110), listOf(lost))) }.phase)
        // The lifecycle kind alone still reports healthy: not enough.
        val half = ReducerInput(at(111), evidence = listOf(SourceEvidence(SourceKind.LIFECYCLE, 1, at(111))))
        assertIs<Phase.Unavailable>(runBlocking { session.accept(half) }.phase)
        // Healthy evidence for every kind clears the loss, and a new cycle starts at that step.
        assertEquals(Phase.Working(at(112)), step(112).phase)

        // Ambiguous evidence counts as lost observation even when it comes from the current
        // generation.
        val ambiguous = runBlocking { session.accept(ReducerInput(at(120), evidence = evidence(120, 1, SourceHealth.AMBIGUOUS))) }
        assertEquals(Phase.Unavailable(UnavailableReason.OBSERVATION_LOST), ambiguous.phase)
        // Healthy evidence under a newer generation restores working.
        assertIs<Phase.Working>(step(121, generation = 2).phase)
    }

    @Test
    fun `events and evidence of an older registration are ignored`() {
        enabled()
        // The healthy evidence makes generation 2 current, so generation 1 is stale from here on.
        step(101, generation = 2)
        val stale = press(102).copy(generation = 1)
        val state = runBlocking {
            session.accept(ReducerInput(at(200), listOf(stale), evidence(200, 1, SourceHealth.AMBIGUOUS)))
        }
        // Neither the stale press nor the stale ambiguous evidence changes anything: the phase
        // stays as enabled() left it, started at 10 s with last activity at 100 s.
        assertEquals(Phase.Working(at(10), at(100)), state.phase)
    }

    @Test
    fun `commands move the phases, observation follows them and saved settings wait for the next cycle`() {
        enabled()
        // Settings saved while working stay pending; active still holds the old timings.
        command(101, EventPayload.SaveSettings(TimingSettings(30, 5, 3)))
        assertEquals(TimingSettings(2, 1, 1), session.state.active)
        assertEquals(Phase.Paused(at(102)), command(102, EventPayload.Pause).phase)
        // While paused, a save becomes active at once.
        assertEquals(TimingSettings(30, 5, 3), command(103, EventPayload.SaveSettings(TimingSettings(30, 5, 3))).active)
        assertEquals(Phase.Working(at(104)), command(104, EventPayload.Resume).phase)
        assertEquals(Phase.Off, command(105, EventPayload.Disable).phase)
        // Resume from Off is ignored.
        assertEquals(Phase.Off, command(106, EventPayload.Resume).phase)
        // Observation follows the phases: enable on, pause off, resume on, disable off.
        assertEquals(
            listOf(true, false, true, false),
            effects.filterIsInstance<EngineEffect.SetObservationEnabled>().map { it.enabled },
        )

        command(107, EventPayload.Enable)
        val request = PostRequest("p", "n", PostToken(1, 1), NotificationKind.REMINDER)
        // An uncertain post outcome makes the next step report the notification as uncertain,
        // until Recover starts a new cycle.
        command(108, EventPayload.PostResolved(request, PostOutcome.Uncertain))
        assertEquals(Phase.Unavailable(UnavailableReason.NOTIFICATION_UNCERTAIN), step(109).phase)
        assertEquals(Phase.Working(at(110)), command(110, EventPayload.Recover).phase)
        // ExplicitExit turns the helper off.
        assertEquals(Phase.Off, command(111, EventPayload.ExplicitExit).phase)
    }

    @Test
    fun `a failed commit keeps the state and runs no effect`() {
        enabled()
        val before = session.state
        effects.clear()
        // With the store closed the commit fails, so the state stays as it was, the failure is
        // recorded and no effect runs.
        store.close()
        assertEquals(before, command(130, EventPayload.Disable))
        assertEquals("store_closed", session.failure)
        assertTrue(effects.isEmpty())
    }

    @Test
    fun `a pending boundary records the loss first and replays only the commands`() {
        enabled()
        // The boundary is marked pending before this input arrives.
        val boundary = dev.evrelix.desktop.platform.DesktopBoundaryState(pending = true)
        val state = runBlocking {
            // The press at 119 s is not replayed, so no reminder is posted; only the Pause command
            // is applied, at the input's time.
            gate.accept(session, ReducerInput(at(120), listOf(press(119), event(120, EventPayload.Pause))), boundary = boundary)
        }
        assertEquals(Phase.Paused(at(120)), state.phase)
        assertTrue(effects.none { it is EngineEffect.PostNotification })
        // A command captured before the loss is stamped no earlier than it.
        assertEquals(at(120), gate.commandAt(at(115), at(125)))
    }
}
