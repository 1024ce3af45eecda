/*
 * Holds one admission decision per registration generation, recomputing it from the catalog on a
 * newer reset and dropping it on invalidation; every method locks the instance so generation and
 * decision change together.
 */
package dev.evrelix.desktop.platform.macos

import dev.evrelix.desktop.platform.DesktopProductionAdmission

internal class MacProductionQualification(
    private val catalog: MacProductionCatalog = MacProductionCatalog.EMPTY,
    private val environment: MacEnvironmentSnapshot = MacEnvironmentSnapshot(),
    private val diagnostic: Boolean = false
) : DesktopProductionAdmission {
    private var generation = 0L
    /**
     * Stays rejected until the first reset with a positive registration.
     */
    private var decision: MacAdmission = MacAdmission.Rejected(MacAdmissionRejection.INVALID_GENERATION)

    @Synchronized
    fun reset(registration: Long) {
        // Generation only grows: reset(3) after reset(5) is ignored.
        if (registration <= generation) return
        generation = registration
        decision = catalog.match(environment, registration, diagnostic)
    }

    @Synchronized
    fun snapshot(): MacAdmission = decision

    @Synchronized
    override fun accepts(registration: Long): Boolean {
        val current = decision
        // An older registration returns false even while the current decision is Accepted.
        return current is MacAdmission.Accepted && current.generation == registration
    }

    @Synchronized
    override fun invalidate(registration: Long) {
        // Invalidating a superseded registration leaves the newer decision intact.
        if (registration == generation) {
            decision = MacAdmission.Rejected(MacAdmissionRejection.INVALIDATED)
        }
    }

    companion object {
        // Uses the empty catalog and a default environment snapshot.
        fun production(diagnostic: Boolean = false) = MacProductionQualification(diagnostic = diagnostic)
    }
}
