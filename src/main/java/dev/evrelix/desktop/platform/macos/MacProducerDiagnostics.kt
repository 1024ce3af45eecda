/*
 * Immutable snapshot of producer counters, queue depths, high-water marks and timing maxima; every
 * field defaults to zero, and as a data class equality and copies cover all fields.
 */
package dev.evrelix.desktop.platform.macos

data class MacProducerDiagnostics(
    val callbacks: Long = 0,
    val presses: Long = 0,
    val releases: Long = 0,
    val repeats: Long = 0,
    val motion: Long = 0,
    val held: Int = 0,
    val maxAwakeHoldMs: Long = 0,
    val rawQueueDepth: Int = 0,
    val rawQueueHighWater: Int = 0,
    val completedQueueDepth: Int = 0,
    val pendingFacts: Int = 0,
    val overflowCount: Long = 0,
    val maximumAwakeHeartbeatMs: Long = 0,
    val maximumClockWidthMs: Long = 0,
    val retainedBoundaryBands: Int = 0,
    val boundaryBandAllocations: Long = 0
)
