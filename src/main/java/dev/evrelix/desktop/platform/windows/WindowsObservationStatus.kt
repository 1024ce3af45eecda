package dev.evrelix.desktop.platform.windows

/**
 * Defaults describe a state with nothing registered, verified or observed.
 */
data class WindowsObservationStatus(
    val registered: Boolean = false,
    val lifecycleRegistered: Boolean = false,
    val completenessVerified: Boolean = false,
    val observedPackets: Long = 0,
    val candidateFrontiers: Long = 0,
    val maximumMessageLagMs: Long = 0,
    val failure: String? = null,
)
