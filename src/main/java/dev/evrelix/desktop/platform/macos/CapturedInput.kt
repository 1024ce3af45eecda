package dev.evrelix.desktop.platform.macos

import dev.evrelix.core.TimePoint

/**
 * Keeps event time and receipt time apart, plus sequence and generation.
 */
internal class CapturedInput(
    val kind: CapturedKind,
    val at: TimePoint,
    val receivedAt: TimePoint,
    val sequence: Long,
    val generation: Long,
    val token: Long = 0L,
    val repeat: Boolean = false,
)
