/*
 * Invalidates a registration known to be lost before reading the qualification snapshot; accepts
 * requires an Accepted snapshot of that same generation.
 */
package dev.evrelix.desktop.platform.macos

import dev.evrelix.desktop.platform.DesktopProductionAdmission

internal class MacLiveProductionAdmission(
    private val qualification: MacProductionQualification,
    private val knownLoss: (Long) -> Boolean,
) : DesktopProductionAdmission {
    fun snapshot(registration: Long): MacAdmission {
        // knownLoss is only called while the qualification still accepts the registration.
        if (qualification.accepts(registration) && knownLoss(registration)) {
            qualification.invalidate(registration)
        }
        return qualification.snapshot()
    }

    override fun accepts(registration: Long): Boolean =
        (snapshot(registration) as? MacAdmission.Accepted)?.generation == registration

    override fun invalidate(registration: Long) {
        qualification.invalidate(registration)
    }
}
