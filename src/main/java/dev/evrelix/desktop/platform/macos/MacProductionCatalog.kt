/*
 * Decides production admission by matching an environment snapshot against a fixed profile list.
 * match applies guards in order (diagnostic mode, nonpositive generation, empty catalog,
 * incomplete environment), then requires exactly one equal-environment profile with complete
 * evidence, stamping Accepted with the caller's generation.
 */
package dev.evrelix.desktop.platform.macos

internal class MacProductionCatalog(profiles: List<MacProductionProfile>) {
    /**
     * Copied so later changes to the caller's list cannot alter matching.
     */
    private val profiles = profiles.toList()

    fun match(
        environment: MacEnvironmentSnapshot,
        generation: Long,
        diagnostic: Boolean
    ): MacAdmission {
        if (diagnostic) return MacAdmission.Rejected(MacAdmissionRejection.DIAGNOSTIC_MODE)
        if (generation <= 0) return MacAdmission.Rejected(MacAdmissionRejection.INVALID_GENERATION)
        if (profiles.isEmpty()) return MacAdmission.Rejected(MacAdmissionRejection.NO_PROFILE)
        if (!environment.complete()) return MacAdmission.Rejected(MacAdmissionRejection.ENVIRONMENT_UNKNOWN)

        val matches = profiles.filter {
            it.environment.complete() && it.environment == environment
        }
        // Exactly one matching profile must carry complete evidence; ambiguity rejects.
        val profile = matches
            .singleOrNull {
                it.id.isNotBlank() &&
                    it.evidenceRevision.isNotBlank() &&
                    it.evidence.complete()
            }
            ?: return MacAdmission.Rejected(
                if (matches.isEmpty()) {
                    MacAdmissionRejection.ENVIRONMENT_MISMATCH
                } else {
                    MacAdmissionRejection.EVIDENCE_MISSING
                }
            )
        return MacAdmission.Accepted(
            profile.id,
            profile.evidenceRevision,
            generation
        )
    }

    companion object {
        /**
         * Any match against it rejects, with NO_PROFILE unless an earlier guard fires.
         */
        val EMPTY = MacProductionCatalog(emptyList())
    }
}
