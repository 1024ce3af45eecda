/*
 * Runs MacActivitySource on the bridge, graphics and foundation of a MacStandInHost that has input
 * access granted. One test checks that injected keys and moves come out of poll and probeSummary
 * as activity. Two others check that secure input and a synthetic key end observation with an
 * ObservationLost event and a protocolFailure reason. Every wait is a polling loop of at most 20 s
 * with 50 ms sleeps. untilHealthy re-registers the source after a failure. The source and then the
 * host are closed after each test.
 */
package dev.evrelix.desktop.platform.macos

import dev.evrelix.core.DesktopActivitySummary
import dev.evrelix.core.EventPayload
import dev.evrelix.stubs.macos.MacStandInHost
import dev.evrelix.stubs.macos.MacStandInInput
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.test.fail
import org.junit.jupiter.api.AfterEach

class MacActivitySourceTest {
    /**
     * Access is granted before the source is built on the same bridge.
     */
    private val host = MacStandInHost().apply { grantInputAccess() }
    private val clock = MacClock(host.bridge)
    /**
     * The run loop mode is read through a lambda, so the source sees the host's current value on
     * every read.
     */
    private val source = MacActivitySource(host.bridge, clock, host.graphics, host.foundation, { host.runLoopMode })

    @AfterEach
    fun closeAll() {
        source.close()
        host.close()
    }

    @Test
    fun tappedKeysAndMovesArePolledAsActivityOnceTheBaselineIsSet() {
        source.setEnabled(true)
        val seen = mutableListOf<DesktopActivitySummary>()
        var polls = 0
        untilHealthy("key and move activity") {
            // Injection starts only after the counter baseline exists, on the first poll after it
            // and then every tenth poll (about 500 ms), so input keeps arriving until both kinds
            // show up.
            if (source.status().counterSamples > 0 && polls++ % 10 == 0) {
                host.key()
                host.move()
            }
            seen += source.poll(clock.now()).events.mapNotNull { (it.payload as? EventPayload.DesktopActivity)?.summary }
            seen.any { it.presses.isNotEmpty() } && seen.any { it.motionSegments.isNotEmpty() }
        }
        val status = source.status()
        assertNull(status.protocolFailure)
        assertTrue(status.tapEnabled && status.lifecycleRegistered && status.consumerRegistered)
        // The status string is the assertion message, so a failure shows every counter.
        assertTrue(status.observedPhysicalPresses >= 1 && status.observedCallbacks >= 3, status.toString())
        assertTrue(status.counterDiagnostics.getValue(MacStandInInput.KEY_DOWN).receivedEvents >= 1)
        // Resetting the counter makes the first probe iteration inject a key at once.
        polls = 0
        waitFor("probe summary") {
            if (polls++ % 10 == 0) host.key()
            source.probeSummary(clock.now()).presses.isNotEmpty()
        }
    }

    @Test
    fun secureInputBecomesALossWithItsReason() {
        assertEquals("secure_input_enabled", lossAfter { host.secureInput(true) })
        assertEquals(1, source.status().secureInput?.state)
        assertTrue(source.status().secureEnabledSamples > 0)
    }

    @Test
    fun aKeyTheKeyboardDidNotSendBecomesACounterMismatchLoss() {
        assertEquals("counter_backlog_or_scope_mismatch", lossAfter { host.syntheticKey() })
        // MacDiagnosticLoss.from maps the stored failure string back to its enum value.
        assertEquals(MacDiagnosticLoss.COUNTER_MISMATCH, MacDiagnosticLoss.from(source.status().protocolFailure!!))
    }

    // Sets a healthy baseline, injects, then polls until the loss comes out.
    private fun lossAfter(inject: () -> Unit): String? {
        source.setEnabled(true)
        untilHealthy("baseline") {
            source.poll(clock.now())
            source.status().counterSamples > 0
        }
        inject()
        // Any other events polled while waiting are discarded. Only the failure string left
        // afterwards is returned.
        waitFor("loss") { source.poll(clock.now()).events.any { it.payload is EventPayload.ObservationLost } }
        return source.status().protocolFailure
    }

    // The raw source does not recover by itself, so a registration lost to a stalled heartbeat on a
    // busy machine is registered anew instead of failing the test.
    private fun untilHealthy(what: String, condition: () -> Boolean) = waitFor(what) {
        // Turning observation off and on registers the source again, and condition is retried on
        // the next loop.
        if (source.status().protocolFailure != null) {
            source.setEnabled(false)
            source.setEnabled(true)
        }
        condition()
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.nanoTime() + TIMEOUT_NS
        while (!condition()) {
            // The source status goes into the timeout message for diagnosis.
            if (System.nanoTime() > deadline) fail("timed out waiting for $what: ${source.status()}")
            Thread.sleep(50)
        }
    }

    private companion object {
        /**
         * 20 seconds, in nanoseconds to match System.nanoTime.
         */
        const val TIMEOUT_NS = 20_000_000_000L
    }
}
