/*
 * Status of macOS counter observation. Completeness is verified only when every flag holds, there
 * is at least one candidate frontier and admission was accepted; the default admission is a
 * rejection.
 */
package dev.evrelix.desktop.platform.macos

internal data class MacCounterObservationStatus(
    val enabled: Boolean = false,
    val healthy: Boolean = false,
    val baselineEstablished: Boolean = false,
    val lifecycleRegistered: Boolean = false,
    val candidateFrontiers: Long = 0,
    val failure: String? = null,
    val productionAdmission: MacAdmission = MacAdmission.Rejected(
        MacAdmissionRejection.INVALID_GENERATION,
    ),
) {
    val completenessVerified: Boolean get() = enabled &&
        healthy &&
        baselineEstablished &&
        lifecycleRegistered &&
        candidateFrontiers > 0 &&
        productionAdmission is MacAdmission.Accepted
}
