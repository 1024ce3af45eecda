package dev.evrelix.desktop.runtime

/** Reasons a desktop startup can fail. */
enum class DesktopStartupFailure {
    UNSUPPORTED_PLATFORM,
    MISSING_STATE,
    STATE_UNREADABLE,
    UNSUPPORTED_SCHEMA,
    STATE_CORRUPT,
    DUPLICATE_OWNER,
    ADAPTER_UNAVAILABLE,
    STORAGE_FAILURE,
    /**
     * Stopping before ready counts as a failure, unlike the DesktopStopReason outcomes.
     */
    STOPPED_BEFORE_READY,
}
