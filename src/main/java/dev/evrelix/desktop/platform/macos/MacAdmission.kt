package dev.evrelix.desktop.platform.macos

/** Outcome of a macOS admission check. */
internal sealed interface MacAdmission {
    data class Rejected(val reason: MacAdmissionRejection) : MacAdmission

    /**
     * Only an accepted admission carries profile, evidence revision and generation.
     */
    data class Accepted(
        val profileId: String,
        val evidenceRevision: String,
        val generation: Long,
    ) : MacAdmission
}
