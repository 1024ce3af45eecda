package dev.evrelix.desktop.platform.macos

/**
 * Native versus received event counts, with the backlog's range and final value.
 */
internal data class CounterDelta(
    val nativeEvents: Long,
    val receivedEvents: Long,
    val minimumBacklog: Long,
    val maximumBacklog: Long,
    val finalBacklog: Long,
)
