/*
 * Drives DesktopHostController over a MacDesktopPlatform built on a MacStandInHost, storing state
 * in LiveState/state.json under a temp home. The tests cover each startup result, a real-time
 * reminder and rest cycle, exit saving Off, access requests and the test notification, and the two
 * close results. Every controller created is recorded and closed after the test, then the host.
 * Waits poll a condition every 100 ms until a deadline, 20 s unless a test gives more.
 */
package dev.evrelix.desktop.runtime

import dev.evrelix.core.Phase
import dev.evrelix.core.StateCodec
import dev.evrelix.core.TimingSettings
import dev.evrelix.desktop.platform.DesktopNotificationCopy
import dev.evrelix.stubs.macos.MacStandInHost
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.io.TempDir

class DesktopHostControllerTest {
    @TempDir
    lateinit var home: Path

    private val host = MacStandInHost()
    private val controllers = mutableListOf<DesktopHostController>()
    /**
     * This is the saved state file that tests read, corrupt and delete.
     */
    private val state get() = home.resolve("LiveState").resolve("state.json")

    private fun controller(
        reason: DesktopLaunchReason = DesktopLaunchReason.USER_OPEN,
        create: (DesktopLaunchConfiguration) -> DesktopPlatformAdapter? = { MacDesktopPlatform(it, host.bridge, host.graphics) },
    ) = DesktopHostController(DesktopLaunchConfiguration(reason, home.resolve("LiveState")), create).also { controllers += it }

    private fun DesktopHostController.started(): DesktopStartupResult =
        runBlocking { withTimeout(TIMEOUT_MS) { startup.first { it != DesktopStartupResult.Pending } } }

    private fun failure(controller: DesktopHostController) = assertIs<DesktopStartupResult.Failed>(controller.started()).reason

    private fun waitFor(what: String, timeoutMs: Long = TIMEOUT_MS, tick: () -> Unit = {}, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            // check throws IllegalStateException once the deadline passes, and tick runs before
            // each sleep.
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            tick()
            Thread.sleep(100)
        }
    }

    @AfterEach
    fun closeAll() {
        controllers.forEach { it.close() }
        host.close()
    }

    @Test
    fun `each startup outcome gets its result`() {
        assertEquals(DesktopStartupFailure.UNSUPPORTED_PLATFORM, failure(controller { null }))
        val first = controller()
        // The first controller on a fresh home starts Ready with true. The same startup after a
        // saved Off gives false, as the exit test shows.
        assertEquals(DesktopStartupResult.Ready(true, DesktopStartupPresentation.VISIBLE), first.started())
        // While the first controller holds ownership, a user open fails with DUPLICATE_OWNER, and
        // a login launch stops quietly with DUPLICATE_LOGIN.
        assertEquals(DesktopStartupFailure.DUPLICATE_OWNER, failure(controller()))
        assertEquals(DesktopStartupResult.Stopped(DesktopStopReason.DUPLICATE_LOGIN), controller(DesktopLaunchReason.DESKTOP_LOGIN).started())
        assertTrue(runBlocking { first.exit() })
        first.close()

        val login = controller(DesktopLaunchReason.DESKTOP_LOGIN)
        // A login launch on saved Off state stops, then closes cleanly.
        assertEquals(DesktopStartupResult.Stopped(DesktopStopReason.SAVED_OFF_LOGIN), login.started())
        assertEquals(DesktopCloseResult.CLOSED, runBlocking { withTimeout(TIMEOUT_MS) { login.awaitClosed() } })

        val saved = Files.readString(state)
        // The replace expects compact JSON. A schema of 2 gives UNSUPPORTED_SCHEMA, the first 20
        // characters alone give STATE_CORRUPT, and a missing file gives MISSING_STATE.
        Files.writeString(state, saved.replace("\"schema\":1", "\"schema\":2"))
        assertEquals(DesktopStartupFailure.UNSUPPORTED_SCHEMA, failure(controller()))
        Files.writeString(state, saved.take(20))
        assertEquals(DesktopStartupFailure.STATE_CORRUPT, failure(controller()))
        Files.delete(state)
        assertEquals(DesktopStartupFailure.MISSING_STATE, failure(controller()))
    }

    @Test
    fun `a whole cycle in real time reminds through the host and reports the rest`() {
        // Notifications are allowed up front, so the reminder and the result are printed.
        host.allow()
        val controller = controller()
        controller.started()
        // TimingSettings(1, 1, 1) is saved while disabled, and enable then starts the cycle the
        // test watches.
        controller.disable()
        controller.saveSettings(TimingSettings(1, 1, 1))
        controller.enable()
        // Keys only until the cycle holds two activities: the reminder is then due a minute after the
        // first, and no key can land between its start and the test seeing it, which would make the rest late.
        val keysNeeded = { (controller.state.value.phase as? Phase.Working)?.let { it.lastActivity != null && it.lastActivity != it.startedAt } != true }
        var ticks = 0
        // Up to 150 s. A key is sent every 30 ticks, about 3 s, and only while keysNeeded holds.
        waitFor("the reminder", 150_000, { if (ticks++ % 30 == 0 && keysNeeded()) host.key() }) { controller.state.value.phase is Phase.Reminder }
        val reminder = DesktopNotificationCopy.reminder("E-1")
        assertEquals(reminder.title to reminder.body, host.printed().last().let { it.title to it.body })
        waitFor("the rest", 150_000) { controller.state.value.phase is Phase.RestDone }
        // The final print must match DesktopNotificationCopy.result(1, 1, true).
        val result = DesktopNotificationCopy.result(1, 1, true)
        assertEquals(result.title to result.body, host.printed().last().let { it.title to it.body })
    }

    @Test
    fun `exit saves the helper as off and answers false when the save fails`() {
        val first = controller()
        first.started()
        assertTrue(runBlocking { first.exit() })
        // Decoding the file on disk shows that exit stored Off.
        assertEquals(Phase.Off, assertIs<dev.evrelix.core.DecodeResult.Decoded>(StateCodec.decodeRecoverable(Files.readString(state))).value.state.phase)
        first.close()

        val second = controller()
        assertEquals(DesktopStartupResult.Ready(false, DesktopStartupPresentation.VISIBLE), second.started())
        second.enable()
        waitFor("enabled") { second.state.value.phase is Phase.Working }
        // A directory in place of the file makes the save fail, so exit answers false and the
        // phase stays Working.
        Files.delete(state)
        Files.createDirectory(state)
        assertFalse(runBlocking { second.exit() })
        assertIs<Phase.Working>(second.state.value.phase)
    }

    @Test
    fun `access requests and the test notification are answered through the platform`() {
        val controller = controller()
        controller.started()
        // Before any authorization, the test notification is refused.
        controller.requestNotificationTest()
        waitFor("refused test") { controller.status.value.notificationTestResult == DesktopNotificationTestResult.REFUSED }

        // GUI eligibility triggers one automatic input request, which stays ungranted here.
        controller.setInputAccessGuiEligible(true)
        waitFor("automatic input request") { controller.status.value.inputAccess?.request == DesktopAccessRequestState.REQUESTED }
        assertTrue(controller.status.value.inputAccess!!.automaticAttempted)
        assertFalse(controller.status.value.inputAccess!!.granted)
        // Access is refreshed before the request, which waits for a fresh status.
        controller.refreshNotificationAccess()
        waitFor("fresh access") { controller.status.value.notificationAccess?.fresh == true }
        controller.requestNotificationAccess()
        // The request shows exactly one prompt, and allow then grants the permission.
        waitFor("prompt") { host.notifications.prompts == 1 }
        host.allow()
        waitFor("authorised") { controller.status.value.notificationPermission == true }

        controller.requestNotificationTest()
        waitFor("accepted test") { controller.status.value.notificationTestResult == DesktopNotificationTestResult.ACCEPTED }
        assertFalse(controller.status.value.notificationTestPending)
    }

    @Test
    fun `awaitClosed tells a clean close from an incomplete cleanup`() {
        val clean = controller()
        clean.started()
        clean.close()
        assertEquals(DesktopCloseResult.CLOSED, runBlocking { clean.awaitClosed() })

        val incomplete = controller {
            // Delegation keeps the real platform and overrides only cleanupComplete, which turns a
            // normal close into CLEANUP_INCOMPLETE.
            object : DesktopPlatformAdapter by MacDesktopPlatform(it, host.bridge, host.graphics) {
                override fun cleanupComplete() = false
            }
        }
        incomplete.started()
        incomplete.close()
        assertEquals(DesktopCloseResult.CLEANUP_INCOMPLETE, runBlocking { incomplete.awaitClosed() })
    }

    private companion object {
        const val TIMEOUT_MS = 20_000L
    }
}
