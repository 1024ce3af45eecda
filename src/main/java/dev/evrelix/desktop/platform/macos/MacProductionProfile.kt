/*
 * Ties an id and evidence revision to the environment and evidence matched against.
 */
package dev.evrelix.desktop.platform.macos

internal data class MacProductionProfile(
    val id: String,
    val evidenceRevision: String,
    val environment: MacEnvironmentSnapshot,
    val evidence: MacQualificationEvidenceSet
)
