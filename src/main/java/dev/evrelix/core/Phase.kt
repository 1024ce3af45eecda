package dev.evrelix.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface Phase {
    @Serializable @SerialName("off")
    data object Off : Phase

    @Serializable @SerialName("paused")
    data class Paused(val since: TimePoint) : Phase

    @Serializable @SerialName("unavailable")
    data class Unavailable(val reason: UnavailableReason) : Phase

    /**
     * Work time runs from startedAt; with no activity yet the cycle waits and no reminder is due.
     */
    @Serializable @SerialName("working")
    data class Working(val startedAt: TimePoint, val lastActivity: TimePoint? = null) : Phase

    /** The rest counts from restFrom, the later of the reminder and the last activity. */
    @Serializable @SerialName("reminder")
    data class Reminder(
        val attempt: Long,
        val exerciseId: String,
        val startedAt: TimePoint,
        val windowEnd: TimePoint,
        val late: Boolean,
        val restFrom: TimePoint,
    ) : Phase {
        val notificationId: String get() = "reminder-$attempt"
    }

    @Serializable @SerialName("rest_done")
    data class RestDone(val result: RestResult) : Phase

    /** Observation runs only while the engine needs it. */
    val observing: Boolean get() = this != Off && this !is Paused
}
