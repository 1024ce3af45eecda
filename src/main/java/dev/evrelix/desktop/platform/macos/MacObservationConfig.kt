/*
 * Holds four millisecond and queue limits with defaults.
 */
package dev.evrelix.desktop.platform.macos

/**
 * The init block's require throws IllegalArgumentException if any value is zero or negative.
 */
internal data class MacObservationConfig(
    val lagAllowanceMs: Long = 1_000L,
    val heartbeatLimitMs: Long = 500L,
    val baselineQuietMs: Long = 1_000L,
    val queueLimit: Int = 4096
) { init { require(lagAllowanceMs > 0 && heartbeatLimitMs > 0 && baselineQuietMs > 0 && queueLimit > 0) } }
