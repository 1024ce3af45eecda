/*
 * Runs WindowsDesktopPlatform in a temp directory against the kernel32, user32, shell32 and
 * wtsapi32 handles of a WindowsHost. The tests cover activity reaching an EngineSession, suspend
 * and resume as lifecycle events, losses from a heartbeat stall or a session lock followed by a
 * new registration, balloon notifications, and cleanup on close. Each test polls the source
 * through collectUntil. Healthy means evidence from exactly INPUT and LIFECYCLE, all HEALTHY; lost
 * means an ObservationLost event. Most tests close the platform with use; the cleanup test closes
 * it by hand to see the state before and after.
 */
package dev.evrelix.desktop.platform.windows

import dev.evrelix.core.DesktopActivitySummary
import dev.evrelix.core.EngineEffect
import dev.evrelix.core.EngineEvent
import dev.evrelix.core.EngineSession
import dev.evrelix.core.EventPayload
import dev.evrelix.core.NotificationKind
import dev.evrelix.core.Phase
import dev.evrelix.core.PostOutcome
import dev.evrelix.core.PostRequest
import dev.evrelix.core.PostToken
import dev.evrelix.core.ReducerInput
import dev.evrelix.core.SourceHealth
import dev.evrelix.core.SourceKind
import dev.evrelix.desktop.runtime.WindowsDesktopPlatform
import dev.evrelix.desktop.storage.AtomicJsonStateStore
import dev.evrelix.stubs.windows.WindowsHost
import dev.evrelix.ui.ExerciseCard
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.concurrent.withLock
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.test.fail

class WindowsDesktopPlatformTest {
    @TempDir
    lateinit var directory: Path

    private val host = WindowsHost()

    /**
     * Builds a new platform on each call, over the shared host and directory.
     */
    private fun platform() = WindowsDesktopPlatform(directory, host.kernel32, host.user32, host.shell32, host.wtsapi32)

    @Test
    fun `injected key presses and moves reach the engine as activity with healthy evidence`(): Unit = platform().use { platform ->
        AtomicJsonStateStore.open(directory).use { store ->
            // The engine turns observation on itself, as the controller will have it.
            val session = EngineSession(store, { if (it is EngineEffect.SetObservationEnabled) platform.source.setEnabled(it.enabled) })
            val now = platform.clock.now()
            // Feeding Enable makes the engine emit SetObservationEnabled, which the handler
            // forwards to the source.
            runBlocking { session.accept(ReducerInput(now, listOf(EngineEvent("enable", now, EventPayload.Enable)))) }
            val summaries = mutableListOf<DesktopActivitySummary>()
            var injected = false
            // Each input goes to the engine before it is inspected, so the session phase follows
            // what the source reported.
            platform.collectUntil { input ->
                runBlocking { session.accept(input) }
                // Injected again after a loss, since the restarted registration starts from a quiet baseline.
                if (input.lost()) injected = false
                if (!injected && input.healthy()) {
                    // One key and two moves in a single burst, sent only once the poll shows both
                    // sources healthy.
                    host.key(); host.move(); host.move(3, 4)
                    injected = true
                }
                val activity = input.events.mapNotNull { (it.payload as? EventPayload.DesktopActivity)?.summary }
                // Activity from a poll without healthy evidence fails the test on the spot.
                if (activity.isNotEmpty()) assertTrue(input.healthy(), "activity comes with healthy evidence for both kinds")
                summaries += activity
                summaries.any { it.presses.isNotEmpty() } && summaries.any { it.motionSegments.isNotEmpty() }
            }
            assertTrue(summaries.all { it.complete })
            // A key injection produces a press and a release, and the release closes the hold
            // segment.
            assertTrue(summaries.flatMap { it.holdSegments }.any { it.ended }, "the release ends the key's hold")
            assertNotNull(assertIs<Phase.Working>(session.state.phase).lastActivity)
        }
    }

    @Test
    fun `suspend then resume comes out as sleep started and woke`(): Unit = platform().use { platform ->
        platform.source.setEnabled(true)
        // Sleep is simulated only after a healthy baseline.
        platform.collectUntil { it.healthy() }
        host.sleep(5_000)
        val inputs = platform.collectUntil { input -> input.events.any { it.payload == EventPayload.DesktopWoke } }
        // Suspend and resume must not count as an observation loss.
        assertTrue(inputs.none { it.lost() })
        val events = inputs.flatMap { it.events }
        val slept = assertNotNull(events.firstOrNull { it.payload == EventPayload.DesktopSleepStarted })
        val woke = events.first { it.payload == EventPayload.DesktopWoke }
        assertEquals(SourceKind.LIFECYCLE, woke.source)
        // The host sleeps 5_000 ms, and the check allows 100 ms of slack.
        assertTrue(woke.time.monotonicMs - slept.time.monotonicMs >= 4_900, "the sleep spans the jump of the tick count")
    }

    @Test
    fun `a heartbeat gap or a session change is a loss, not activity, and the source comes back`(): Unit = platform().use { platform ->
        platform.source.setEnabled(true)
        // The generation comes from the first evidence entry of the last healthy input.
        var generation = platform.collectUntil { it.healthy() }.last().evidence.first().registrationGeneration
        // Two causes in turn: a 1.5 s stall followed by input, then a session lock. After the
        // stall, the injected key and move must not surface as activity.
        listOf({ host.stall(1_500); host.key(); host.move() }, { host.lock() }).forEach { cause ->
            cause()
            val inputs = platform.collectUntil { it.lost() }
            assertTrue(inputs.flatMap { it.events }.none { it.payload is EventPayload.DesktopActivity })
            assertTrue(platform.sourceFailure() != null)
            val next = platform.collectUntil { it.healthy() }.last().evidence.first().registrationGeneration
            // Each recovery must register with a strictly larger generation than the one before
            // it.
            assertTrue(next > generation, "a new registration generation after the loss")
            generation = next
        }
        // Verification still holds after both losses and recoveries.
        assertTrue(platform.observationVerified())
    }

    @Test
    fun `the notifier posts the reminder and the rest-finished balloons and cancels them`(): Unit = platform().use { platform ->
        runBlocking {
            val reminder = PostRequest("post-reminder-2", "reminder-2", PostToken(1, 2), NotificationKind.REMINDER, "E-2")
            assertIs<PostOutcome.Posted>(platform.notifier.post(reminder))
            assertNotNull(platform.notifier.acceptance(reminder))
            val card = ExerciseCard.BLINK
            // The expected balloon for reminder E-2 uses the title and instruction of the BLINK
            // card.
            assertEquals(WindowsHost.Balloon("Пора сделать перерыв — ${card.title}", card.instruction), host.visibleBalloon())
            platform.notifier.cancel("cancel-reminder-2", "reminder-2")
            assertNull(host.visibleBalloon())
            // The rest-finished request passes no exercise argument, unlike the reminder.
            val finished = PostRequest("post-rest-finished-2", "rest-finished-2", PostToken(1, 2), NotificationKind.REST_FINISHED)
            assertIs<PostOutcome.Posted>(platform.notifier.post(finished))
            assertEquals("Перерыв завершён", host.visibleBalloon()?.title)
            platform.notifier.cancel("cancel-rest-finished-2", "rest-finished-2")
            assertNull(host.visibleBalloon())
            // Both posts stay in the host's balloon history after they are cancelled.
            assertEquals(2, host.balloons().size)
        }
    }

    @Test
    fun `cleanup completes after close`() {
        val platform = platform()
        platform.source.setEnabled(true)
        platform.collectUntil { it.healthy() }
        assertTrue(platform.inputAvailable())
        runBlocking {
            platform.notifier.post(PostRequest("post-reminder-1", "reminder-1", PostToken(1, 1), NotificationKind.REMINDER, "E-1"))
        }
        // With a live registration and a posted notification, cleanup is incomplete until close.
        assertTrue(!platform.cleanupComplete())
        platform.close()
        assertTrue(platform.cleanupComplete())
        assertTrue(!platform.inputAvailable())
        // The host's collections are read under its lock.
        host.lock.withLock {
            assertTrue(host.windows.isEmpty() && host.rawTargets.isEmpty() && host.sessionWindows.isEmpty() && host.powerWindows.isEmpty())
        }
    }

    /** Polls the source every 50 ms until [done] holds for one input; returns every input seen. */
    private fun WindowsDesktopPlatform.collectUntil(timeoutMs: Long = 20_000, done: (ReducerInput) -> Boolean): List<ReducerInput> {
        val seen = mutableListOf<ReducerInput>()
        // Converts ms to ns for the System.nanoTime deadline.
        val deadline = System.nanoTime() + timeoutMs * 1_000_000
        while (System.nanoTime() < deadline) {
            val input = source.poll(clock.now())
            seen += input
            if (done(input)) return seen
            Thread.sleep(50)
        }
        // fail throws, so the function returns only through the done branch.
        fail("condition not met in $timeoutMs ms; ${seen.sumOf { it.events.size }} events, failure ${sourceFailure()}")
    }

    /**
     * Set equality means a missing or an extra source kind makes the input unhealthy.
     */
    private fun ReducerInput.healthy() =
        evidence.map { it.source }.toSet() == setOf(SourceKind.INPUT, SourceKind.LIFECYCLE) &&
            evidence.all { it.health == SourceHealth.HEALTHY }

    private fun ReducerInput.lost() = events.any { it.payload is EventPayload.ObservationLost }
}
