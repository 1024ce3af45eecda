package dev.evrelix.core

sealed interface EngineEffect {
    data class ScheduleDeadline(val token: PostToken, val at: TimePoint) : EngineEffect
    data class CancelDeadline(val token: PostToken) : EngineEffect
    data class SetObservationEnabled(val enabled: Boolean) : EngineEffect
    data class CancelNotification(val effectId: String, val notificationId: String) : EngineEffect
    data class PostNotification(val request: PostRequest) : EngineEffect
}
