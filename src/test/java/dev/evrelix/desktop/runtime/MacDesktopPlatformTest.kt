/*
 * Exercises MacDesktopPlatform over a MacStandInHost by driving the host (key presses, sleep,
 * permission answers, input grants) and checking what the platform reports or what the host
 * recorded. Each test gets a fresh host and a platform built on first use, and both are closed
 * afterwards. Effects land on other threads, so checks retry through waitFor, every 50 ms for up
 * to 20 seconds, or through pollUntil on the activity source. The diagnostic tests build their own
 * platform and read its records back as JSON lines from a byte buffer.
 */
package dev.evrelix.desktop.runtime

import dev.evrelix.core.AppState
import dev.evrelix.core.EngineEvent
import dev.evrelix.core.EventPayload
import dev.evrelix.core.NotificationKind
import dev.evrelix.core.Phase
import dev.evrelix.core.PostOutcome
import dev.evrelix.core.PostRequest
import dev.evrelix.core.PostToken
import dev.evrelix.core.ReducerInput
import dev.evrelix.core.SourceHealth
import dev.evrelix.core.SourceKind
import dev.evrelix.desktop.platform.DesktopNotificationCopy
import dev.evrelix.desktop.platform.macos.MacActivitySource
import dev.evrelix.desktop.platform.macos.MacBridge
import dev.evrelix.desktop.platform.macos.MacDiagnosticEnd
import dev.evrelix.desktop.platform.macos.MacDiagnosticScenario
import dev.evrelix.desktop.storage.AtomicJsonStateStore
import dev.evrelix.stubs.macos.MacStandInHost
import java.io.ByteArrayOutputStream
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlin.test.fail
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.io.TempDir

class MacDesktopPlatformTest {
    @TempDir
    lateinit var directory: Path

    private val host = MacStandInHost()
    /**
     * Lazy because JUnit sets the TempDir field only after the instance is constructed, so a plain
     * initializer would read directory before it is set. The identifier function maps "reminder-1"
     * to "test:p:reminder-1", which the posting test checks on the host.
     */
    private val platform by lazy {
        MacDesktopPlatform(directory, { "test:p:$it" }, host.bridge, host.graphics)
    }

    @AfterEach
    fun closeAll() {
        // Reading platform here builds it even for a test that never used it, so every test ends
        // with it closed, before the host it was built over.
        platform.close()
        host.close()
    }

    @Test
    fun injectedInputIsPolledAsActivityWithHealthyEvidence() {
        platform.source.setEnabled(true)
        // The input that carried presses must hold evidence from exactly the INPUT and LIFECYCLE
        // sources, all healthy and all registered under the activity event's generation.
        val (event, input) = keyActivity()
        assertEquals(SourceKind.INPUT, event.source)
        assertEquals(setOf(SourceKind.INPUT, SourceKind.LIFECYCLE), input.evidence.map { it.source }.toSet())
        assertTrue(input.evidence.all { it.health == SourceHealth.HEALTHY && it.registrationGeneration == event.generation })
        waitFor("verified observation") { platform.observationVerified() }
    }

    @Test
    fun sleepLosesObservationAndRecoversWithNewGeneration() {
        platform.source.setEnabled(true)
        val before = keyActivity().first.generation!!
        // After a 60_000 ms host sleep a poll must report ObservationLost, and the next activity
        // must come from a generation strictly newer than the one before the sleep.
        host.sleep(60_000)
        pollUntil("observation lost") { input -> input.events.any { it.payload is EventPayload.ObservationLost } }
        val after = keyActivity().first.generation!!
        assertTrue(after > before, "generation $after after $before")
    }

    @Test
    fun reminderIsPostedOnlyWithPermission() = runBlocking {
        val request = PostRequest("effect-1", "reminder-1", PostToken(1, 1), NotificationKind.REMINDER, "E-2")
        // Without host.allow nothing is shown, so printed() later holds only the one reminder
        // posted after it.
        assertEquals(PostOutcome.NotPostedConfirmed, platform.notifier.post(request))
        host.allow()
        val posted = assertIs<PostOutcome.Posted>(platform.notifier.post(request))
        // The acceptance window ends exactly at the Posted time and starts no later than that on
        // the monotonic clock.
        val acceptance = assertNotNull(platform.notifier.acceptance(request))
        assertEquals(acceptance.latest, posted.at)
        assertTrue(acceptance.earliest.monotonicMs <= acceptance.latest.monotonicMs)
        val shown = host.printed().single()
        assertEquals("test:p:reminder-1", shown.identifier)
        assertEquals(DesktopNotificationCopy.reminder("E-2").title, shown.title)
    }

    @Test
    fun aStatusQueryWithoutItsNativeSymbolIsNotPosted() = runBlocking {
        // Every call goes to the host bridge except the status query, which throws
        // UnsatisfiedLinkError as JNA does for a missing native function; posting must still
        // settle on NotPostedConfirmed.
        val bridge = object : MacBridge by host.bridge {
            override fun eb_notification_status(callback: MacBridge.NotificationCallback) = throw UnsatisfiedLinkError("eb_notification_status")
        }
        MacDesktopPlatform(directory, bridge = bridge, graphics = host.graphics).use { partial ->
            val request = PostRequest("effect-1", "reminder-1", PostToken(1, 1), NotificationKind.REMINDER, "E-1")
            assertEquals(PostOutcome.NotPostedConfirmed, partial.notifier.post(request))
            assertTrue(partial.notifier.cleanupComplete())
        }
    }

    @Test
    fun testNotificationIsRefusedUntilAuthorised() = runBlocking {
        assertEquals(DesktopNotificationTestResult.REFUSED, platform.sendTestNotification())
        host.allow()
        assertEquals(DesktopNotificationTestResult.ACCEPTED, platform.sendTestNotification())
        assertEquals(1, host.printed().size)
    }

    @Test
    fun notificationAccessPromptsOnceThenOpensSettingsWhenDenied() = runBlocking {
        platform.setInputAccessGuiEligible(true)
        assertEquals(DesktopNotificationAuthorization.NOT_DETERMINED, platform.refreshNotificationAccess().authorization)
        // Runs on Dispatchers.Default so it can stay blocked on the open prompt while this
        // coroutine goes on; the second request, made meanwhile, must not prompt again.
        val prompting = async(Dispatchers.Default) { platform.requestNotificationAccess(true, true) { true } }
        waitFor("prompt attempted") { platform.notificationAccessStatus().permissionPromptAttempted }
        platform.requestNotificationAccess(true, true) { true }
        assertEquals(1, host.notifications.prompts)
        // Denying answers the pending prompt and lets the first request finish; once the status is
        // DENIED, a further request opens settings and prompts stays at 1.
        host.deny()
        prompting.await()
        waitFor("denied") { platform.notificationAccessStatus().authorization == DesktopNotificationAuthorization.DENIED }
        val denied = platform.requestNotificationAccess(true, true) { true }
        assertEquals(DesktopNotificationSettingsRoute.TARGET_DISPATCHED, denied.settingsRoute)
        assertEquals(1, host.notifications.settingsOpened)
        assertEquals(1, host.notifications.prompts)
    }

    @Test
    fun inputAccessRequestWalksItsStages() = runBlocking {
        platform.setInputAccessGuiEligible(true)
        assertEquals(DesktopPermissionState.UNKNOWN, platform.inputAccessStatus().hid)
        // The first request asks, gets a false return value and sees HID DENIED; the identical
        // second request moves on to SETTINGS_OPENED, and only the host grant makes input
        // available.
        val requested = platform.requestInputAccess(false, true, true) { true }
        assertEquals(DesktopAccessRequestState.REQUESTED, requested.request)
        assertEquals(false, requested.requestReturnValue)
        assertEquals(DesktopPermissionState.DENIED, requested.hid)
        val settings = platform.requestInputAccess(false, true, true) { true }
        assertEquals(DesktopAccessRequestState.SETTINGS_OPENED, settings.request)
        host.grantInputAccess()
        assertTrue(platform.inputAccessStatus().granted)
        assertEquals(true, platform.inputAvailable())
    }

    @Test
    fun backupExclusionIsSetOnTheStoreDirectory() {
        AtomicJsonStateStore.open(directory).use { store ->
            assertEquals(true, platform.verifyBackupExclusion(store))
        }
        assertEquals(1, host.backupExclusion(directory.toString()))
    }

    @Test
    fun cleanupCompletesAfterCloseWithAPromptPending() = runBlocking {
        platform.source.setEnabled(true)
        platform.setInputAccessGuiEligible(true)
        platform.refreshNotificationAccess()
        val prompting = async(Dispatchers.Default) { platform.requestNotificationAccess(true, true) { true } }
        waitFor("prompt shown") { host.notifications.prompts == 1 }
        // The prompt is still open, so cleanup is incomplete; close must finish cleanup without
        // the prompt being answered, after which the pending request returns.
        assertFalse(platform.cleanupComplete())
        platform.close()
        waitFor("cleanup") { platform.cleanupComplete() }
        prompting.await()
        // Makes runBlocking return Unit; otherwise the method would return await's value, and
        // JUnit Jupiter does not run @Test methods that return a value.
        Unit
    }

    @Test
    fun cycleDiagnosticsWriteContextFirstAndCleanupLast() = runBlocking {
        val output = ByteArrayOutputStream()
        val cycle = diagnosed(MacDiagnosticScenario.CYCLE, output)
        // Access is allowed before startDiagnostics, so the permissions record reads "granted";
        // the Off to Working transition fed below appears as phase "working" with previous_phase
        // "off".
        host.allow()
        cycle.source.setEnabled(true)
        cycle.startDiagnostics(true)
        val now = cycle.clock.now()
        cycle.diagnosticTransition(AppState(), AppState(phase = Phase.Working(now)), now)
        val request = PostRequest("post-reminder-1", "reminder-1", PostToken(1, 1), NotificationKind.REMINDER, "E-1")
        val outcome = cycle.notifier.post(request)
        cycle.diagnosticPost(request, outcome, cycle.notifier.acceptance(request))
        cycle.cancelDiagnostics(MacDiagnosticEnd.HOST_CLOSE)
        cycle.close()
        val records = recordsThroughCleanup(output)
        assertEquals(listOf("context", "permissions", "registration"), records.take(3).map { it.text("record") })
        assertEquals("granted", records[1].text("notification"))
        val transition = records.single { it.text("record") == "core_transition" }
        assertEquals("working" to "off", transition.text("phase") to transition.text("previous_phase"))
        val post = records.single { it.text("record") == "post_bracket" }
        assertEquals(listOf("reminder", "posted", "1"), listOf(post.text("kind"), post.text("outcome"), post.text("attempt")))
        val cleanup = records.last()
        // Pairs each key with its expected value: reason host_close comes from cancelDiagnostics,
        // and complete is the text "true".
        assertEquals(listOf("cleanup", "host_close", "owner_stopped", "true"), listOf("record", "reason", "cleanup", "complete").map { cleanup.text(it) })
    }

    @Test
    fun rawScenarioPollsTheRawSourceAndSamplesIt() {
        host.grantInputAccess()
        val output = ByteArrayOutputStream()
        val raw = diagnosed(MacDiagnosticScenario.BASELINE, output)
        assertIs<MacActivitySource>(raw.source)
        raw.source.setEnabled(true)
        raw.startDiagnostics(true)
        waitFor("raw sample") { records(output).any { it.text("record") == "sample" && it.text("mode") == "raw_only" } }
        assertEquals("true", records(output).first { it.text("record") == "registration" }.text("tap_enabled"))
        raw.cancelDiagnostics(MacDiagnosticEnd.OFF)
        raw.close()
        // Cancelling with OFF rather than HOST_CLOSE shows up as reason "off" in the final cleanup
        // record.
        assertEquals("off", recordsThroughCleanup(output).last().text("reason"))
    }

    private fun diagnosed(scenario: MacDiagnosticScenario, output: ByteArrayOutputStream) = MacDesktopPlatform(
        directory, { "test:p:$it" }, host.bridge, host.graphics, { host.foundation }, { host.runLoopMode }, "smoke", scenario, output,
    )

    /**
     * Re-parses the whole buffer on every call, one JSON object per non-blank line, so waitFor
     * sees records as the writer thread adds them.
     */
    private fun records(output: ByteArrayOutputStream): List<JsonObject> =
        output.toString(Charsets.UTF_8).lines().filter(String::isNotBlank).map { Json.parseToJsonElement(it).jsonObject }

    // The writer thread may write the cleanup record after close() has stopped waiting for it.
    private fun recordsThroughCleanup(output: ByteArrayOutputStream): List<JsonObject> {
        waitFor("cleanup record") { records(output).lastOrNull()?.text("record") == "cleanup" }
        return records(output)
    }

    /**
     * A missing key gives null; numbers and booleans come back as text, hence the comparisons
     * against "1" and "true".
     */
    private fun JsonObject.text(key: String): String? = get(key)?.jsonPrimitive?.content

    // Waits for the counter baseline, then presses a key every half second until a press comes
    // out, so a registration lost to a slow sample does not swallow the only press.
    private fun keyActivity(): Pair<EngineEvent, ReducerInput> {
        waitFor("counter baseline") { platform.counter.status().baselineEstablished }
        var polls = 0
        // With waitFor pausing 50 ms between polls, keys go in on polls 0, 10, 20 and so on.
        val input = pollUntil("key activity") { input ->
            if (polls++ % 10 == 0) host.key()
            input.events.any { (it.payload as? EventPayload.DesktopActivity)?.summary?.presses?.isNotEmpty() == true }
        }
        // The first DesktopActivity event may come before the one carrying the presses; the whole
        // matching input is returned with it.
        return input.events.first { it.payload is EventPayload.DesktopActivity } to input
    }

    private fun pollUntil(what: String, done: (ReducerInput) -> Boolean): ReducerInput {
        var found: ReducerInput? = null
        // Each attempt polls once at the current clock time; inputs that done rejects are dropped,
        // not merged into later ones.
        waitFor(what) { platform.source.poll(platform.clock.now()).takeIf(done)?.also { found = it } != null }
        return found!!
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        // The condition is checked before any sleep, so one that already holds returns at once;
        // fail throws and names what was being awaited.
        val deadline = System.nanoTime() + TIMEOUT_NS
        while (!condition()) {
            if (System.nanoTime() > deadline) fail("timed out waiting for $what")
            Thread.sleep(50)
        }
    }

    private companion object {
        const val TIMEOUT_NS = 20_000_000_000L
    }
}
