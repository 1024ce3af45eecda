package dev.evrelix.core

data class DesktopActivitySummary(
    val presses: List<TimePoint> = emptyList(),
    val motionSegments: List<InputSegment> = emptyList(),
    val holdSegments: List<InputSegment> = emptyList(),
    val complete: Boolean = true,
)
