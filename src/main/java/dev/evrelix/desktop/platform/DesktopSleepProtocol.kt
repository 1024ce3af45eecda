/*
 * Validates a desktop sleep and wake cycle for one registration generation and clock epoch, and
 * turns it into a pair of lifecycle events. observe takes serial-ordered notices (kind 1 for
 * sleep, kind 2 for wake) and checks them against the clock sample that tick last stored in
 * previous. tick also enforces timeouts and waits for quiet input after a wake. Phases run AWAKE,
 * SLEEP_PENDING, ASLEEP, RESUME_PENDING and back to AWAKE, and any failed check moves to LOST,
 * which nothing leaves. After a wake the phase stays ASLEEP until resumeTransition is called, so
 * the settling checks in tick only start after that call.
 */
package dev.evrelix.desktop.platform

import dev.evrelix.core.EngineEvent
import dev.evrelix.core.EventPayload
import dev.evrelix.core.SourceKind
import dev.evrelix.core.TimePoint
import kotlin.math.abs

// Tracks sleep and resume notices against awake-time and monotonic clock samples of one epoch.
internal class DesktopSleepProtocol(
  private val generation: Long,
  private val epoch: String
) {
  var phase = DesktopSleepPhase.AWAKE; private set
  /**
   * Only the first invalidation reason is kept; later invalidations leave it unchanged but still
   * force LOST.
   */
  var failure: String? = null; private set
  var transition: DesktopSleepTransition? = null; private set
  /**
   * Counts accepted wake notices, cancelled ones included, and feeds the event ids so each cycle's
   * ids differ.
   */
  var segment = 0L; private set
  /**
   * Set on each healthy awake tick and when a resume completes, to STABLE_MS plus the sample
   * precision before the sample's before point, with monotonic time clamped at 0.
   */
  var coveredBefore: TimePoint? = null; private set

  /**
   * Starts at -1 so the first serial may be 0.
   */
  private var sequence = -1L
  /**
   * Latest tick sample; a sleep notice is compared against it and then keeps it as
   * preSleepHeartbeat.
   */
  private var previous: DesktopClockSample? = null
  private var will: DesktopClockSample? = null
  private var preSleepHeartbeat: DesktopClockSample? = null
  /**
   * A sleep notice needs this to be set and no later than its own before point.
   */
  private var lastInput: TimePoint? = null
  /**
   * Awake time of the first tick in the current quiet run while settling; null means no run has
   * started.
   */
  private var stableSinceAwake: Long? = null
  private var resumeAwake: Long? = null
  /**
   * True when a wake proves no sleep beyond the uncertainty; the resume then completes without
   * events.
   */
  private var cancelled = false
  private var deliveredTransition = false

  /**
   * AWAKE and LOST are not pending.
   */
  val pending: Boolean get() = phase == DesktopSleepPhase.SLEEP_PENDING
    || phase == DesktopSleepPhase.ASLEEP || phase == DesktopSleepPhase.RESUME_PENDING

  fun invalidate(reason: String) {
    if (failure == null) failure = reason
    phase = DesktopSleepPhase.LOST
  }

  fun observe(kind: Int, sample: DesktopClockSample, registration: Long, serial: Long) {
    // Older registrations are ignored; the current one must deliver strictly increasing serials.
    if (registration < generation) return
    // The serial is recorded only after the registration, epoch and order checks pass.
    if (registration != generation || !sample.valid(epoch) || serial <= sequence) {
      invalidate("lifecycle_identity_or_order"); return
    }
    sequence = serial
    when (kind) {
      // Sleep notice: accepted only while AWAKE and within 500 ms of awake time of the last tick.
      1 -> {
        val lastInput = lastInput
        if (phase != DesktopSleepPhase.AWAKE || lastInput == null
          || lastInput.monotonicMs > sample.before.monotonicMs) {
          invalidate("sleep_without_covered_prefix"); return
        }
        val prior = previous
        if (prior == null || abs(sample.awakeMs - prior.awakeMs) > 500) {
          invalidate("sleep_without_fresh_awake_prefix"); return
        }
        // Monotonic minus awake time is time spent not awake, bounded by each sample's edges and
        // precision. Example: prior before 10000, after 10002, awake 9000, precision 1 gives
        // 999..1003; a notice at 10300..10301 with awake 9300 gives 999..1002, which overlaps.
        val priorLow = prior.before.monotonicMs - prior.awakeMs - prior.precisionMs
        val priorHigh = prior.after.monotonicMs - prior.awakeMs + prior.precisionMs
        val willLow = sample.before.monotonicMs - sample.awakeMs - sample.precisionMs
        val willHigh = sample.after.monotonicMs - sample.awakeMs + sample.precisionMs
        // The bands may miss each other by up to 4 ms before the notice counts as a clock segment
        // change.
        if (willLow > priorHigh + 4 || willHigh < priorLow - 4) {
          invalidate("sleep_notice_after_clock_segment_change"); return
        }
        // This tick limits how much awake time may pass before the wake.
        preSleepHeartbeat = prior
        will = sample; phase = DesktopSleepPhase.SLEEP_PENDING; stableSinceAwake = null
      }
      // Wake: valid only while SLEEP_PENDING, with awake time advancing at most 500 ms from both
      // the notice and the pre-sleep tick.
      2 -> {
        val start = will
        if (phase != DesktopSleepPhase.SLEEP_PENDING || start == null) {
          invalidate("wake_without_pending_sleep"); return
        }
        val awake = sample.awakeMs - start.awakeMs
        val elapsedMin = sample.before.monotonicMs - start.after.monotonicMs
        val elapsedMax = sample.after.monotonicMs - start.before.monotonicMs
        val awakeSinceHeartbeat = sample.awakeMs - (preSleepHeartbeat?.awakeMs ?: sample.awakeMs)
        if (awake < 0 || elapsedMin < 0 || awake > 500 || awakeSinceHeartbeat !in 0L..500L
          || elapsedMax < awake) {
          invalidate("resume_clock_or_awake_gap"); return
        }
        // Sleep only counts beyond the combined sample widths and clock precisions.
        val uncertainty = start.widthMs + sample.widthMs + start.precisionMs + sample.precisionMs
        // Continuing the example with a wake at 70400..70402, awake 9400 and widths 1 and 2: awake
        // is 100, elapsedMin 60099, elapsedMax 60102 and uncertainty 5, so sleepMin is 59994.
        val sleepMin = elapsedMin - awake - uncertainty
        // A cancelled sleep is only allowed when the whole gap is at most 500 ms.
        cancelled = sleepMin <= 4
        if (cancelled && elapsedMax > 500) {
          invalidate("uncorroborated_suspend_gap"); return
        }
        // In the example delta is 105, so the begin band ends at 10406 and the end band starts at
        // 70295.
        val delta = awake + uncertainty
        // Guard the band arithmetic below against underflow and overflow.
        if (sample.before.monotonicMs < delta
          || start.after.monotonicMs > Long.MAX_VALUE - delta
          || sample.after.monotonicMs > Long.MAX_VALUE - sample.precisionMs) {
          invalidate("sleep_clock_range"); return
        }
        val beginEnd = start.after.plusMillis(delta)
        val endStart = sample.before.copy(
          monotonicMs = sample.before.monotonicMs - delta,
          utcMs = sample.before.utcMs - delta
        )
        // A real sleep needs the begin band to end before the end band starts; cancelled cycles
        // skip this check.
        if (!cancelled && beginEnd.monotonicMs >= endStart.monotonicMs) {
          invalidate("sleep_boundary_uncertain"); return
        }
        segment += 1
        // Runs from the notice's before point less its precision to beginEnd, which is
        // 10299..10406 in the example.
        val begin = DesktopTimeBand(
          start.before.copy(
            monotonicMs = (start.before.monotonicMs - start.precisionMs).coerceAtLeast(0),
            utcMs = start.before.utcMs - start.precisionMs
          ),
          beginEnd
        )
        // In the example this is 70295..70403.
        val end = DesktopTimeBand(
          endStart,
          sample.after.plusMillis(sample.precisionMs)
        )
        // A cancelled cycle records 0 to 4 ms here.
        transition = DesktopSleepTransition(start, sample, sleepMin.coerceAtLeast(0), begin, end, segment)
        // A cancelled cycle skips ASLEEP, so settling starts without resumeTransition being
        // called.
        phase = if (cancelled) DesktopSleepPhase.RESUME_PENDING else DesktopSleepPhase.ASLEEP
        // Anchors the 5000 ms settling timeout in tick.
        resumeAwake = sample.awakeMs
        stableSinceAwake = null
        deliveredTransition = false
      }
      else -> invalidate("session_or_lifecycle_lost")
    }
  }

  // Hands out the current transition at most once per resume.
  fun resumeTransition(): DesktopSleepTransition? {
    // This call is what moves ASLEEP on; while ASLEEP, tick only records samples and input.
    if (phase == DesktopSleepPhase.ASLEEP) phase = DesktopSleepPhase.RESUME_PENDING
    // Later calls return null until the next wake clears deliveredTransition; a cancelled cycle
    // also hands out its transition here.
    return if (phase == DesktopSleepPhase.RESUME_PENDING && !deliveredTransition) {
      deliveredTransition = true
      transition
    } else null
  }

  /**
   * Runs once per clock sample and returns events only when a non-cancelled resume completes.
   */
  fun tick(
    sample: DesktopClockSample,
    input: DesktopInputCandidate?,
    raw: DesktopRawSnapshot,
    normalizedHeld: Int,
    pendingRecords: Int
  ): List<EngineEvent> {
    // These checks run before the failure check, so a bad source still forces LOST again.
    if (!sample.valid(epoch) || !raw.inputRegistered || !raw.lifecycleRegistered
      || raw.overflowCount != 0L) {
      invalidate("source_clock_or_registration"); return emptyList()
    }
    if (failure != null) return emptyList()
    val prior = previous
    // On failure the tick goes on to record the sample and input but skips coveredBefore.
    if (phase == DesktopSleepPhase.AWAKE && prior != null) {
      val oldLow = prior.before.monotonicMs - prior.awakeMs - prior.precisionMs
      val oldHigh = prior.after.monotonicMs - prior.awakeMs + prior.precisionMs
      val newLow = sample.before.monotonicMs - sample.awakeMs - sample.precisionMs
      val newHigh = sample.after.monotonicMs - sample.awakeMs + sample.precisionMs
      if (newLow > oldHigh + 4 || newHigh < oldLow - 4 || sample.awakeMs < prior.awakeMs) {
        // The clock segment changed without a sleep notice.
        invalidate("unannounced_clock_segment")
      }
    }
    previous = sample
    if (phase == DesktopSleepPhase.SLEEP_PENDING) {
      // will is set whenever the phase is SLEEP_PENDING; the wake must come within 5000 ms of
      // awake time after the notice.
      val awake = sample.awakeMs - will!!.awakeMs
      if (awake !in 0..5_000) invalidate("pending_sleep_awake_timeout")
      return emptyList()
    }
    if (phase == DesktopSleepPhase.RESUME_PENDING) {
      val elapsedAwake = sample.awakeMs - (resumeAwake ?: sample.awakeMs)
      val t = transition!!
      val offset = sample.after.monotonicMs - sample.awakeMs
      // After the wake, the sample's offset band (before to after) must meet the wake sample's
      // band, widened by both precisions plus 4 ms.
      if (elapsedAwake !in 0..5_000 || offset - sample.widthMs > t.wake.after.monotonicMs - t.wake.awakeMs +
        t.wake.precisionMs + sample.precisionMs + 4 || offset < t.wake.before.monotonicMs -
        t.wake.awakeMs - t.wake.precisionMs - sample.precisionMs - 4) {
        invalidate("resume_settling_clock_or_timeout"); return emptyList()
      }
      // Input must stay quiet for STABLE_MS of awake time before the resume completes.
      val quiet = input?.before != null && input.failure == null && input.summary.complete &&
        raw.nativeHeldInputs == 0 && normalizedHeld == 0 && pendingRecords == 0 &&
        (raw.nativeCounters.isNotEmpty() || raw.rawQueueFlags == 0)
      // A non-quiet tick restarts the run, and the first quiet tick stores its awake time.
      // Example: quiet from awake 9400 completes at a tick with awake 10400 or later.
      if (!quiet) stableSinceAwake = null
      else if (sample.awakeMs - (stableSinceAwake ?: sample.awakeMs.also { stableSinceAwake = it }) >= STABLE_MS) {
        // quiet already required input.before to be non-null.
        phase = DesktopSleepPhase.AWAKE; will = null; lastInput = input!!.before
        coveredBefore = sample.before.copy(
          monotonicMs = (sample.before.monotonicMs - STABLE_MS - sample.precisionMs).coerceAtLeast(0),
          utcMs = sample.before.utcMs - STABLE_MS - sample.precisionMs
        )
        // Events carry the latest point of each band, and their ids are unique per generation and
        // segment.
        if (cancelled) return emptyList()
        return listOf(
          EngineEvent("sleep-$generation-$segment", t.begin.latest,
            EventPayload.DesktopSleepStarted, SourceKind.LIFECYCLE, generation),
          EngineEvent("wake-$generation-$segment", t.end.latest,
            EventPayload.DesktopWoke, SourceKind.LIFECYCLE, generation)
        )
      }
      return emptyList()
    }
    // Reached in AWAKE, ASLEEP and LOST; input keeps being recorded so a later sleep notice can
    // find it.
    input?.before?.let { lastInput = it }
    if (phase == DesktopSleepPhase.AWAKE && failure == null) {
      coveredBefore = sample.before.copy(
        monotonicMs = (sample.before.monotonicMs - STABLE_MS - sample.precisionMs).coerceAtLeast(0),
        utcMs = sample.before.utcMs - STABLE_MS - sample.precisionMs
      )
    }
    return emptyList()
  }

  /**
   * Also back-dates coveredBefore.
   */
  private companion object { const val STABLE_MS = 1_000L }
}
