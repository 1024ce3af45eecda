package dev.evrelix.core

import kotlinx.serialization.Serializable

@Serializable
data class RestResult(
    val attempt: Long,
    val outcome: Outcome,
    val at: TimePoint,
) {
    val bonus: Boolean get() = outcome == Outcome.ON_TIME
}
