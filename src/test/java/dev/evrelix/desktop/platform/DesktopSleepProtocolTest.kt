/*
 * Drives DesktopSleepProtocol through one sleep and wake using clock samples that carry a
 * monotonic and an awake reading. A jump of the monotonic clock that the awake clock does not
 * share reads as sleep. After resumeTransition, later ticks must agree with that wake before the
 * protocol reports DesktopSleepStarted and DesktopWoke.
 */
package dev.evrelix.desktop.platform

import dev.evrelix.core.EventPayload
import dev.evrelix.core.TimePoint
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class DesktopSleepProtocolTest {
    /**
     * Both registrations are up, with no held inputs and no raw queue flags.
     */
    private val raw = DesktopRawSnapshot(inputRegistered = true, lifecycleRegistered = true, nativeHeldInputs = 0, rawQueueFlags = 0)

    @Test
    fun `a wide settling sample after the wake completes the resume`() {
        val protocol = DesktopSleepProtocol(1, "epoch")
        protocol.tick(sample(10_000, 4_000), input(9_000), raw, 0, 0)
        // Offset (monotonic minus awake) is 6_000 here and 66_000 at the next sample, so 60 s
        // passed on the monotonic clock with no awake time.
        protocol.observe(1, sample(10_100, 4_100), 1, 1)
        protocol.observe(2, sample(70_200, 4_200), 1, 2)
        protocol.resumeTransition()
        // 4 ms wide, its offset band 66_001..66_005 meets the wake's 66_000 within the 4 ms allowed.
        protocol.tick(sample(70_301, 4_300, width = 4), input(70_000), raw, 0, 0)
        // This narrow sample also has offset 66_001 (71_301 - 5_300), and it is the tick that
        // returns both events.
        val events = protocol.tick(sample(71_301, 5_300), input(71_000), raw, 0, 0)
        assertNull(protocol.failure)
        assertEquals(listOf(EventPayload.DesktopSleepStarted, EventPayload.DesktopWoke), events.map { it.payload })
    }

    /**
     * Wall time is a fixed shift of monotonic time, in the same epoch the protocol was built with.
     */
    private fun point(monotonicMs: Long) = TimePoint("epoch", monotonicMs, 1_700_000_000_000 + monotonicMs)

    /**
     * The end point lies width ms after the start, so width 0 is an exact reading.
     */
    private fun sample(monotonicMs: Long, awakeMs: Long, width: Long = 0) =
        DesktopClockSample(point(monotonicMs), awakeMs, point(monotonicMs + width))

    private fun input(before: Long) = DesktopInputCandidate(before = point(before))
}
