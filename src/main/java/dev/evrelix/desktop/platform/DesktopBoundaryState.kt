/*
 * Holds an immutable boundary snapshot: a pending flag and uncertainty bands, which default to
 * false and empty.
 */
package dev.evrelix.desktop.platform

data class DesktopBoundaryState(
    val pending: Boolean = false,
    val uncertainty: List<DesktopTimeBand> = emptyList()
)
