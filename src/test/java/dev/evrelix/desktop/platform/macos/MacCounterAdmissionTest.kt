/*
 * Checks the generation rules of MacCounterAdmission. Generation 0 is rejected as invalid, and a
 * reset generation accepts only itself. An invalidated generation stays rejected after another
 * reset, while a newer one is admitted. An environment lacking its bundle identity is rejected as
 * unknown.
 */
package dev.evrelix.desktop.platform.macos

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class MacCounterAdmissionTest {
    /**
     * Every field is set. The unbundled case nulls just bundleIdentity to show that one gap is
     * enough.
     */
    private val complete = MacEnvironmentSnapshot("23E214", "aarch64", "dev.evrelix.app", "counters", "session", "counter-v1", "1,2", "continuous")

    @Test
    fun `a complete environment admits each newer registration until it is invalidated`() {
        val admission = MacCounterAdmission(complete)
        admission.reset(0)
        assertEquals(MacAdmission.Rejected(MacAdmissionRejection.INVALID_GENERATION), admission.snapshot())
        admission.reset(1)
        assertTrue(admission.accepts(1))
        assertFalse(admission.accepts(2))
        admission.invalidate(1)
        admission.reset(1)
        assertEquals(MacAdmission.Rejected(MacAdmissionRejection.INVALIDATED), admission.snapshot())
        admission.reset(2)
        assertTrue(admission.accepts(2))

        val unbundled = MacCounterAdmission(complete.copy(bundleIdentity = null)).apply { reset(1) }
        assertEquals(MacAdmission.Rejected(MacAdmissionRejection.ENVIRONMENT_UNKNOWN), unbundled.snapshot())
    }
}
