package dev.evrelix.desktop.runtime

/** Decision derived from the platform launch reason. */
enum class DesktopStartupPresentation {
    VISIBLE,
    /**
     * Chosen only for DESKTOP_LOGIN launches. Every other reason maps to VISIBLE.
     */
    BACKGROUND_IF_TRAY,
}
