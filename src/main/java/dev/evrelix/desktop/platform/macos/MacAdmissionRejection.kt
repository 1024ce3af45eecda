package dev.evrelix.desktop.platform.macos

/** Reasons a macOS admission is rejected. */
internal enum class MacAdmissionRejection {
    /**
     * Each value reaches callers as the reason in MacAdmission.Rejected.
     */
    NO_PROFILE,
    ENVIRONMENT_UNKNOWN,
    ENVIRONMENT_MISMATCH,
    EVIDENCE_MISSING,
    DIAGNOSTIC_MODE,
    INVALID_GENERATION,
    INVALIDATED,
}
