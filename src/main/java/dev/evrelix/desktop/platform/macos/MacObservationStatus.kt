/*
 * Immutable snapshot of macOS input-observation state: permission, tap and lifecycle flags,
 * callback and counter tallies, secure-input and consumer diagnostics, and a production admission
 * decision. Only the first three values must be supplied; the rest default to zero counts, empty
 * maps, null failures, an unstarted consumer and rejection for no profile.
 */
package dev.evrelix.desktop.platform.macos

/**
 * As a data class, equality and copy cover every constructor property, so copy can change one
 * field and keep the rest.
 */
internal data class MacObservationStatus(
    val inputPermission: Boolean,
    val tapEnabled: Boolean,
    val lifecycleRegistered: Boolean,
    val completenessVerified: Boolean = false,
    val candidateFrontiers: Long = 0L,
    val maximumCallbackLagMs: Long = 0L,
    val observedPhysicalPresses: Long = 0L,
    val observedCallbacks: Long = 0L,
    val protocolFailure: String? = null,
    val counterDiagnostics: Map<Int, CounterDelta> = emptyMap(),
    val hidCounterDeltas: Map<Int, Long> = emptyMap(),
    val counterSamples: Long = 0L,
    val matchingCounterSamples: Long = 0L,
    val counterSampleMaximumMs: Long = 0L,
    val nonCoalescedMotionCallbacks: Long = 0L,
    val coalescedMotionCallbacks: Long = 0L,
    val secureInput: MacSecureInputSample? = null,
    val consumerElementCount: Int = 0,
    val consumerRegistered: Boolean = false,
    val consumerDiagnostics: MacConsumerDiagnostics = MacConsumerDiagnostics(),
    val secureSamples: Long = 0L,
    val secureEnabledSamples: Long = 0L,
    val secureTransitions: Long = 0L,
    val consumerFailure: MacConsumerFailure? = null,
    val consumerStartOutcome: MacConsumerStartOutcome = MacConsumerStartOutcome.NOT_STARTED,
    val productionAdmission: MacAdmission = MacAdmission.Rejected(MacAdmissionRejection.NO_PROFILE),
)
