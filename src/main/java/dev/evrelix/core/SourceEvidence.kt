package dev.evrelix.core

/**
 * Says that everything the source saw before [at] has been reported under this registration
 * generation.
 */
data class SourceEvidence(
    val source: SourceKind,
    val registrationGeneration: Long,
    val at: TimePoint,
    val health: SourceHealth = SourceHealth.HEALTHY,
)
