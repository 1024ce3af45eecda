package dev.evrelix.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Saved settings become active at the next cycle, or at once while Off or Paused. Evidence belongs
 * to one run of the sources and is not saved.
 */
@Serializable
data class AppState(
    val phase: Phase = Phase.Off,
    val active: TimingSettings = TimingSettings(),
    val saved: TimingSettings = TimingSettings(),
    val progress: Progress = Progress(),
    val lastResult: RestResult? = null,
    val cycle: Long = 0,
    val attempt: Long = 0,
    val sleepingSince: TimePoint? = null,
    @Transient val evidence: Map<SourceKind, SourceEvidence> = emptyMap(),
)
