/*
 * Bounds for a diagnostic run; construction rejects values outside the checked ranges, and each
 * default equals its range's upper end.
 */
package dev.evrelix.desktop.platform.macos

data class MacDiagnosticLimits(
    val queue: Int = 256,
    val rows: Int = 20_000,
    val bytes: Long = 8_388_608L,
    val durationMs: Long = 3_600_000L,
) {
    init {
        require(queue in 1..256 && rows in 2..20_000 &&
            bytes in 1_024..8_388_608L && durationMs in 1..3_600_000L)
    }
}
