package dev.evrelix.desktop

/**
 * The notification part stays null whenever no notification section applies.
 */
internal data class DesktopAccessPresentation(
    val input: DesktopInputAccessPresentation = DesktopInputAccessPresentation(),
    val notification: DesktopNotificationPresentation? = null,
)
