package dev.evrelix.core

import kotlinx.serialization.Serializable

/**
 * A reading of one clock run. Monotonic times compare only within the same epoch; utcMs is the
 * wall time that goes with it.
 */
@Serializable
data class TimePoint(
    val epoch: String,
    val monotonicMs: Long,
    val utcMs: Long,
) {
    fun plusMillis(ms: Long): TimePoint = copy(monotonicMs = monotonicMs + ms, utcMs = utcMs + ms)
}
