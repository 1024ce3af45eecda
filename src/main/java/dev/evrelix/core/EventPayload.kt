package dev.evrelix.core

sealed interface EventPayload {
    data object Enable : EventPayload
    data object Disable : EventPayload
    data object Pause : EventPayload
    data object Resume : EventPayload
    data object ExplicitExit : EventPayload

    /** Ends Unavailable(NOTIFICATION_UNCERTAIN). */
    data object Recover : EventPayload
    data object DesktopSleepStarted : EventPayload
    data object DesktopWoke : EventPayload
    data class DeadlineReached(val token: PostToken) : EventPayload
    data class ObservationLost(val reason: UnavailableReason) : EventPayload
    data class PostResolved(val request: PostRequest, val outcome: PostOutcome) : EventPayload
    data class SaveSettings(val settings: TimingSettings) : EventPayload
    data class DesktopActivity(val summary: DesktopActivitySummary) : EventPayload
}
