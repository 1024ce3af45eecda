package dev.evrelix.desktop.platform.macos

import dev.evrelix.desktop.platform.DesktopProductionAdmission

/**
 * Admits a counter source registration when the environment it runs in is fully known. An
 * invalidated registration stays rejected until a newer one is reset in.
 */
internal class MacCounterAdmission(private val environment: MacEnvironmentSnapshot) : DesktopProductionAdmission {
    private var generation = 0L
    private var decision: MacAdmission = MacAdmission.Rejected(MacAdmissionRejection.INVALID_GENERATION)

    @Synchronized
    fun reset(registration: Long) {
        if (registration <= generation) return
        generation = registration
        decision = when {
            registration <= 0 -> MacAdmission.Rejected(MacAdmissionRejection.INVALID_GENERATION)
            !environment.complete() -> MacAdmission.Rejected(MacAdmissionRejection.ENVIRONMENT_UNKNOWN)
            else -> MacAdmission.Accepted(PROFILE, environment.capabilityRevision!!, registration)
        }
    }

    @Synchronized
    fun snapshot(): MacAdmission = decision

    @Synchronized
    override fun accepts(registration: Long): Boolean {
        val current = decision
        return current is MacAdmission.Accepted && current.generation == registration
    }

    @Synchronized
    override fun invalidate(registration: Long) {
        if (registration == generation) decision = MacAdmission.Rejected(MacAdmissionRejection.INVALIDATED)
    }

    companion object {
        private const val PROFILE = "mac-counter"

        /**
         * What this process runs on, as the JVM and the native bridge report it; a bridge that
         * cannot answer leaves the bundle identity unknown.
         */
        fun runtimeEnvironment(bridge: MacBridge): MacEnvironmentSnapshot = MacEnvironmentSnapshot(
            osBuild = System.getProperty("os.version"),
            architecture = System.getProperty("os.arch"),
            bundleIdentity = nativeAnswer { bridge.eb_bundle_id() },
            sourceProtocol = "event-source-counters",
            inputScope = "combined-session-state",
            capabilityRevision = "counter-v1",
            counterScope = MAC_COUNTER_EVENT_TYPES.sorted().joinToString(","),
            clockProfile = "continuous-ms",
        )
    }
}
