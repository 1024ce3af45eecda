/*
 * Defines the closed set of macOS diagnostic record kinds, each an immutable data class holding
 * timestamps, generations, access states and counters as plain values. Because the interface is
 * sealed, a `when` over a record can cover every variant without an else branch. Data classes also
 * give each record value equality, `copy` and a readable `toString`.
 */
package dev.evrelix.desktop.platform.macos

import dev.evrelix.core.NotificationKind
import dev.evrelix.core.Outcome
import dev.evrelix.core.TimingSettings
import dev.evrelix.desktop.platform.DesktopClockSample

/**
 * Kotlin requires every implementation of this sealed interface to live in the same module and
 * package.
 */
internal sealed interface MacDiagnosticRecord {
  data class Context(
    val pid: Long,
    val utcMs: Long,
    val continuousMs: Long,
    val applicationFlags: Int,
    val knownBundle: Boolean,
    val osVersion: String,
    val architecture: String,
    val testProfile: String,
    val cgAccess: MacDiagnosticAccess,
    val hidAccess: MacDiagnosticAccess,
  ) : MacDiagnosticRecord

  data class Permissions(
    val atMs: Long,
    val notification: MacDiagnosticAccess,
  ) : MacDiagnosticRecord

  data class ConsumerFailure(
    val failure: MacConsumerFailure,
  ) : MacDiagnosticRecord

  data class Registration(
    val atMs: Long,
    val generation: Long,
    val cg: Boolean,
    val tap: Boolean,
    val lifecycle: Boolean,
    val consumer: Boolean,
    val elements: Int,
    val hidAccess: MacDiagnosticAccess,
  ) : MacDiagnosticRecord

  /**
   * The input and lifecycle cut times are nullable, so a sample can show that no cut was set,
   * which stays distinct from a cut at zero.
   */
  data class Sample(
    val mode: MacDiagnosticMode,
    val atMs: Long,
    val generation: Long,
    val inputCutMs: Long?,
    val lifecycleCutMs: Long?,
    val status: MacObservationStatus,
    val producer: MacProducerDiagnostics,
    val clock: DesktopClockSample,
    val sleepPhase: String,
    val sleepSegment: Long,
  ) : MacDiagnosticRecord

  data class Lifecycle(
    val kind: Int,
    val generation: Long,
    val beforeMs: Long,
    val awakeMs: Long,
    val afterMs: Long,
  ) : MacDiagnosticRecord

  data class Loss(
    val atMs: Long,
    val reason: MacDiagnosticLoss,
  ) : MacDiagnosticRecord

  /**
   * Totals are stored next to their deltas, so one record shows both the new values and the change
   * without reading the previous record.
   */
  data class CoreTransition(
    val atMs: Long,
    val phase: MacDiagnosticPhase,
    val previousPhase: MacDiagnosticPhase,
    val active: TimingSettings,
    val saved: TimingSettings,
    val attempt: Long?,
    val outcome: Outcome?,
    val logicalMs: Long?,
    val processedMs: Long?,
    val total: Long,
    val streak: Long,
    val badges: Int,
    val totalDelta: Long,
    val streakDelta: Long,
    val badgeDelta: Int,
  ) : MacDiagnosticRecord

  /**
   * The before, after and posted times are nullable, so a bracket can be recorded even when one of
   * those times is unknown.
   */
  data class PostBracket(
    val atMs: Long,
    val correlation: Long,
    val attempt: Long,
    val kind: NotificationKind,
    val outcome: MacDiagnosticPost,
    val beforeMs: Long?,
    val afterMs: Long?,
    val postedMs: Long?,
  ) : MacDiagnosticRecord

  data class Cleanup(
    val atMs: Long,
    val reason: MacDiagnosticEnd,
    val cleanup: MacDiagnosticCleanup,
    val rows: Int,
    val bytes: Long,
  ) : MacDiagnosticRecord
}
