package dev.evrelix.desktop.platform

import dev.evrelix.core.TimePoint

data class DesktopClockSample(
    val before: TimePoint,
    val awakeMs: Long,
    val after: TimePoint,
    val precisionMs: Long = 0,
) {
    val widthMs: Long get() = after.monotonicMs - before.monotonicMs

    /**
     * Both ends must share the epoch, with width 0 to 4 ms; before 1000, after 1003 gives width 3.
     */
    fun valid(epoch: String): Boolean =
        before.epoch == epoch &&
            after.epoch == epoch &&
            awakeMs >= 0 &&
            widthMs in 0..<5 &&
            precisionMs in 0..<101
}
