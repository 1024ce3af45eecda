package dev.evrelix.core

/**
 * An event from a source carries its source and registration generation; commands carry neither.
 */
data class EngineEvent(
    val id: String,
    val time: TimePoint,
    val payload: EventPayload,
    val source: SourceKind? = null,
    val generation: Long? = null,
)
