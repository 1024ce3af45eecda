package dev.evrelix.desktop.runtime

/** Reasons the desktop startup stopped without failing. */
enum class DesktopStopReason {
    /**
     * Stopped results carry one of these instead of a failure message.
     */
    SAVED_OFF_LOGIN,
    DUPLICATE_LOGIN,
}
