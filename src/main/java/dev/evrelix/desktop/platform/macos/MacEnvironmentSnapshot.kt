/*
 * Holds optional descriptive strings about the macOS environment and reports whether every one is
 * filled in.
 */
package dev.evrelix.desktop.platform.macos

internal data class MacEnvironmentSnapshot(
    val osBuild: String? = null,
    val architecture: String? = null,
    val bundleIdentity: String? = null,
    val sourceProtocol: String? = null,
    val inputScope: String? = null,
    val capabilityRevision: String? = null,
    val counterScope: String? = null,
    val clockProfile: String? = null
) {
    /**
     * Blank counts as missing, so osBuild = " " makes this false.
     */
    fun complete(): Boolean = listOf(
        osBuild, architecture, bundleIdentity, sourceProtocol, inputScope,
        capabilityRevision, counterScope, clockProfile
    ).all { !it.isNullOrBlank() }
}
