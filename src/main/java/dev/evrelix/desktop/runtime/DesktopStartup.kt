/*
 * Turns launch arguments and the OS name into a launch reason, then a startup presentation.
 */
package dev.evrelix.desktop.runtime

internal fun resolveDesktopLaunchReason(
    args: Array<String>,
    osName: String = System.getProperty("os.name"),
): DesktopLaunchReason = when {
    // Needs Windows and exactly one argument, --autostart; any other non-empty arguments give
    // UNKNOWN.
    osName.startsWith("Windows") && args.contentEquals(arrayOf("--autostart")) ->
        DesktopLaunchReason.DESKTOP_LOGIN

    osName.startsWith("Windows") && args.isEmpty() -> DesktopLaunchReason.USER_OPEN
    else -> DesktopLaunchReason.UNKNOWN
}

/**
 * Every reason but DESKTOP_LOGIN, including UNKNOWN, yields VISIBLE.
 */
internal fun startupPresentation(reason: DesktopLaunchReason): DesktopStartupPresentation =
    if (reason == DesktopLaunchReason.DESKTOP_LOGIN) {
        DesktopStartupPresentation.BACKGROUND_IF_TRAY
    } else {
        DesktopStartupPresentation.VISIBLE
    }
