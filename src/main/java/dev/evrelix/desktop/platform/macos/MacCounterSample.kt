package dev.evrelix.desktop.platform.macos

import dev.evrelix.core.TimePoint

/** Counter values and their ages, keyed by event type. */
data class MacCounterSample(
    val now: TimePoint,
    val counters: Map<Int, Long>,
    val agesMs: Map<Int, Long>,
    val confirmedSleep: Boolean = false,
    val loginSessionChanged: Boolean = false,
)
