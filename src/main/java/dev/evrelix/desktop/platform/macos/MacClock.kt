package dev.evrelix.desktop.platform.macos

import dev.evrelix.core.Clock
import dev.evrelix.core.TimePoint
import java.util.UUID

internal class MacClock(private val bridge: MacBridge) : Clock {
    private val instanceId = UUID.randomUUID().toString()
    override fun now(): TimePoint = at(bridge.eb_continuous_ms())

    // Wall time is estimated by offsetting the current wall clock by the continuous-clock distance.
    fun at(continuousMs: Long): TimePoint {
        // Negative readings are clamped to zero.
        val safeContinuous = continuousMs.coerceAtLeast(0)
        return TimePoint(
            instanceId,
            safeContinuous,
            System.currentTimeMillis() - (bridge.eb_continuous_ms() - safeContinuous),
        )
    }
}
