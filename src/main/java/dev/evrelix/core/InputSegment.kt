package dev.evrelix.core

/**
 * A run of motion or a held input from start to observedUntil; an open one is reported again until
 * it ends.
 */
data class InputSegment(
    val id: String,
    val start: TimePoint,
    val observedUntil: TimePoint,
    val ended: Boolean,
)
