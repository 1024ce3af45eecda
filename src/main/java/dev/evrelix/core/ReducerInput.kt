package dev.evrelix.core

data class ReducerInput(
    val processedAt: TimePoint,
    val events: List<EngineEvent> = emptyList(),
    val evidence: List<SourceEvidence> = emptyList(),
)
