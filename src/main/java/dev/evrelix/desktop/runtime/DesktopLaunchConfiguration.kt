/*
 * Turns command-line arguments into a launch option, then into a configuration holding the launch
 * reason, storage directory and an optional test profile and diagnostic scenario.
 * parseDesktopLaunch runs first, and resolveDesktopLaunch takes its result, rejecting probe
 * options. The configuration derives the window title and native notification IDs from the test
 * profile, so test runs are tagged.
 */
package dev.evrelix.desktop.runtime

import dev.evrelix.desktop.platform.macos.MacDiagnosticScenario
import dev.evrelix.desktop.storage.DesktopTestProfile
import java.nio.file.Path
import java.util.Locale

data class DesktopLaunchConfiguration(
    val launchReason: DesktopLaunchReason,
    val storageDirectory: Path?,
    val testProfileId: String? = null,
    val diagnosticScenario: MacDiagnosticScenario? = null,
) {
    init {
        // An invalid profile ID fails construction with IllegalArgumentException, so every built
        // configuration has either no ID or one that DesktopTestProfile.validId accepts.
        require(testProfileId == null || DesktopTestProfile.validId(testProfileId))
        // A diagnostic scenario is only allowed together with a test profile.
        require(diagnosticScenario == null || testProfileId != null)
    }

    /**
     * Adds a bracketed tag for the test profile ID and another for the scenario's lowercased name;
     * with neither set, only the base title remains.
     */
    val windowTitle: String
        get() = "Перерыв для глаз" +
            testProfileId?.let { " [тест: $it]" }.orEmpty() +
            diagnosticScenario?.let {
                " [диагностика: ${it.name.lowercase(Locale.ROOT)}]"
            }.orEmpty()

    /**
     * With profile P and core ID x this yields test:P:x; without a profile the core ID is returned
     * unchanged.
     */
    fun nativeNotificationId(coreId: String): String = testProfileId
        ?.let { "test:$it:$coreId" }
        ?: coreId
}

fun parseDesktopLaunch(args: Array<String>, osName: String = System.getProperty("os.name")): DesktopLaunchOption {
    if (args.isEmpty()) {
        return DesktopLaunchOption.Default
    }
    // Two arguments are accepted only on macOS, as one --test-profile= and one
    // --diagnostic-scenario= flag in either order; a duplicated flag makes singleOrNull return
    // null and fails the requirement.
    if (args.size == 2) {
        require(osName.startsWith("Mac")) { "GUI diagnostics are supported only on macOS" }
        val profile = args.singleOrNull { it.startsWith("--test-profile=") }
        val diagnostic = args.singleOrNull { it.startsWith("--diagnostic-scenario=") }
        require(profile != null && diagnostic != null) { "GUI diagnostics require one test profile and one scenario" }
        val id = profile.substringAfter('=')
        require(DesktopTestProfile.validId(id)) { "Invalid test profile ID" }
        // Matching compares the lowercased enum name with the text after the first '=', so the
        // scenario argument must be written in lowercase.
        val scenario = MacDiagnosticScenario.entries.singleOrNull {
            it.name.lowercase() == diagnostic.substringAfter('=')
        } ?: throw IllegalArgumentException("Invalid diagnostic scenario")
        return DesktopLaunchOption.TestProfile(id, scenario)
    }
    require(args.size == 1) { INVALID_ARGUMENTS }
    val argument = args.single()
    if (argument in setOf("--notification-context", "--desktop-probe", "--request-notification-permission", "--mac-counter-health")) {
        return DesktopLaunchOption.Probe(argument)
    }
    // --autostart is accepted only on Windows; on other systems it falls through to the
    // unsupported-option exception.
    if (argument == "--autostart" && osName.startsWith("Windows")) return DesktopLaunchOption.WindowsLogin
    if (argument.startsWith("--test-profile=")) {
        require(osName.startsWith("Mac")) { "Test profiles are supported only on macOS" }
        val id = argument.substringAfter('=')
        require(DesktopTestProfile.validId(id)) { "Invalid test profile ID" }
        return DesktopLaunchOption.TestProfile(id)
    }
    throw IllegalArgumentException("Unsupported launch option")
}

private const val INVALID_ARGUMENTS = "Expected one explicit launch option"

internal fun resolveDesktopLaunch(
    option: DesktopLaunchOption,
    osName: String = System.getProperty("os.name"),
    architecture: String = System.getProperty("os.arch"),
    userHome: String = System.getProperty("user.home"),
    localAppData: String? = System.getenv("LOCALAPPDATA"),
): DesktopLaunchConfiguration {
    require(option !is DesktopLaunchOption.Probe) { "Diagnostic options do not create a host" }
    if (option is DesktopLaunchOption.TestProfile) {
        require(osName.startsWith("Mac")) { "Test profiles are supported only on macOS" }
        return DesktopLaunchConfiguration(
            launchReason = DesktopLaunchReason.UNKNOWN,
            storageDirectory = DesktopTestProfile.prepare(Path.of(userHome), option.id),
            testProfileId = option.id,
            diagnosticScenario = option.diagnosticScenario,
        )
    }
    // A Windows login launch is passed to the shared reason resolver as --autostart, while Default
    // passes no arguments.
    val reason = resolveDesktopLaunchReason(
        if (option == DesktopLaunchOption.WindowsLogin) arrayOf("--autostart") else emptyArray(),
        osName,
    )
    return DesktopLaunchConfiguration(
        launchReason = reason,
        storageDirectory = when (desktopPlatform(osName, architecture)) {
            DesktopPlatform.MACOS -> Path.of(userHome, "Library", "Application Support", "EvreLix", "LiveState")
            DesktopPlatform.WINDOWS_X64 -> windowsStorageDirectory(localAppData, userHome)
            DesktopPlatform.UNSUPPORTED -> null
        },
    )
}
