/*
 * Tests three things: parseDesktopLaunch, which turns arguments and an OS name into a
 * DesktopLaunchOption or throws IllegalArgumentException with a message; resolveDesktopLaunch,
 * which picks the launch reason, storage directory, window title and notification ids; and the
 * MainKt entry point, run as a child JVM to see its exit code and output. The OS name is passed as
 * a string, so each rule is checked for macOS, Windows and Linux on any machine.
 */
package dev.evrelix.desktop.runtime

import dev.evrelix.desktop.platform.macos.MacDiagnosticScenario
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class DesktopLaunchTest {
    private val mac = "Mac OS X"
    private val windows = "Windows 11"

    private fun refused(vararg args: String, osName: String = mac) =
        assertFailsWith<IllegalArgumentException> { parseDesktopLaunch(arrayOf(*args), osName) }.message

    @Test
    fun `launch options are accepted on their own systems`() {
        // No arguments gives Default even on Linux, and the counter-health probe is accepted on
        // Linux too.
        assertEquals(DesktopLaunchOption.Default, parseDesktopLaunch(emptyArray(), "Linux"))
        assertEquals(DesktopLaunchOption.WindowsLogin, parseDesktopLaunch(arrayOf("--autostart"), windows))
        assertEquals(DesktopLaunchOption.Probe("--mac-counter-health"), parseDesktopLaunch(arrayOf("--mac-counter-health"), "Linux"))
        assertEquals(DesktopLaunchOption.TestProfile("smoke-1"), parseDesktopLaunch(arrayOf("--test-profile=smoke-1"), mac))
        val diagnostic = DesktopLaunchOption.TestProfile("smoke", MacDiagnosticScenario.CYCLE)
        // The lowercase scenario name maps to MacDiagnosticScenario.CYCLE and is attached to the
        // profile.
        assertEquals(diagnostic, parseDesktopLaunch(arrayOf("--diagnostic-scenario=cycle", "--test-profile=smoke"), mac))
    }

    @Test
    fun `wrong options are refused with their message`() {
        // --autostart is accepted only on Windows, and an unknown flag is refused on every OS.
        assertEquals("Unsupported launch option", refused("--autostart"))
        assertEquals("Unsupported launch option", refused("--verbose", osName = windows))
        // Three arguments are refused by count before any is parsed.
        assertEquals("Expected one explicit launch option", refused("a", "b", "c"))
        // Profile ids and scenario names must be lowercase; the uppercase forms are refused.
        assertEquals("Invalid test profile ID", refused("--test-profile=Smoke"))
        assertEquals("Test profiles are supported only on macOS", refused("--test-profile=smoke", osName = windows))
        assertEquals("GUI diagnostics require one test profile and one scenario", refused("--test-profile=a", "--test-profile=b"))
        assertEquals("Invalid diagnostic scenario", refused("--test-profile=a", "--diagnostic-scenario=CYCLE"))
        assertEquals("GUI diagnostics are supported only on macOS", refused("--test-profile=a", "--diagnostic-scenario=cycle", osName = "Linux"))
    }

    @Test
    fun `resolving a launch picks the reason and the live state directory`() {
        val home = Files.createTempDirectory("home").toRealPath()
        val login = resolveDesktopLaunch(DesktopLaunchOption.WindowsLogin, windows, "amd64", home.toString(), "relative")
        assertEquals(DesktopLaunchReason.DESKTOP_LOGIN, login.launchReason)
        // A Windows login resolves to DESKTOP_LOGIN, with storage under
        // AppData/Local/EvreLix/LiveState in the home directory.
        assertEquals(home.resolve(Path.of("AppData", "Local", "EvreLix", "LiveState")), login.storageDirectory)
        // A default launch on Linux gets no storage directory.
        assertEquals(null, resolveDesktopLaunch(DesktopLaunchOption.Default, "Linux", "amd64", home.toString(), null).storageDirectory)
        val profile = resolveDesktopLaunch(DesktopLaunchOption.TestProfile("smoke", MacDiagnosticScenario.CYCLE), mac, "aarch64", home.toString())
        assertEquals(home.resolve("Library/Application Support/EvreLixTestProfiles/smoke/LiveState"), profile.storageDirectory)
        // The title carries both the profile and the scenario, and native notification ids gain
        // the prefix "test:smoke:".
        assertEquals("Перерыв для глаз [тест: smoke] [диагностика: cycle]", profile.windowTitle)
        assertEquals("test:smoke:reminder-1", profile.nativeNotificationId("reminder-1"))
    }

    @Test
    fun `the program refuses a wrong option with exit code 2 and runs a probe without a window`() {
        fun run(vararg args: String): Pair<Int, String> {
            // Starts the same java binary and classpath as the running test JVM.
            val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
            val process = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "dev.evrelix.desktop.MainKt", *args)
                .redirectErrorStream(true).start()
            // The output is read in full before waitFor, so a full pipe cannot stall the child.
            val output = process.inputStream.bufferedReader().readText()
            return process.waitFor() to output.trim()
        }
        // A bad option ends the program with exit code 2 and prints only its message.
        assertEquals(2 to "Unsupported launch option", run("--bogus"))
        // The probe prints its result and exits 0 without opening a window.
        assertEquals(0 to "desktop_probe=unavailable_os", run("--desktop-probe"))
    }
}
