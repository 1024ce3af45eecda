/*
 * Collects the outcomes of five qualification checks, each starting as MISSING, and reports
 * whether the whole set passes.
 */
package dev.evrelix.desktop.platform.macos

internal data class MacQualificationEvidenceSet(
    val ordinaryInput: MacQualificationEvidence = MacQualificationEvidence.MISSING,
    val consumerInput: MacQualificationEvidence = MacQualificationEvidence.MISSING,
    val secureInput: MacQualificationEvidence = MacQualificationEvidence.MISSING,
    val sleepAndClock: MacQualificationEvidence = MacQualificationEvidence.MISSING,
    val endToEndCycle: MacQualificationEvidence = MacQualificationEvidence.MISSING,
) {
    /**
     * A single MISSING or REJECTED field makes this false; only all five ACCEPTED returns true.
     */
    fun complete(): Boolean = listOf(
        ordinaryInput,
        consumerInput,
        secureInput,
        sleepAndClock,
        endToEndCycle,
    ).all { it == MacQualificationEvidence.ACCEPTED }
}
