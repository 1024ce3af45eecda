/*
 * Holds immutable press, release, repeat and held counters, all zero by default.
 */
package dev.evrelix.desktop.platform.macos

internal data class MacConsumerDiagnostics(
    val presses: Long = 0,
    val releases: Long = 0,
    val repeats: Long = 0,
    val initialHeld: Long = 0,
    val unmatched: Long = 0,
    val maximumHeld: Int = 0,
)
