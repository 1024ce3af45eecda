package dev.evrelix.desktop.runtime

import dev.evrelix.core.AppState
import dev.evrelix.desktop.platform.macos.CoreGraphics
import dev.evrelix.desktop.platform.macos.MacBridge
import dev.evrelix.desktop.platform.macos.MacClock
import dev.evrelix.desktop.platform.macos.MacConsentPermit
import dev.evrelix.desktop.platform.macos.MacCounterActivitySource
import dev.evrelix.desktop.platform.macos.MacInputAccessController
import dev.evrelix.desktop.platform.macos.MacNotificationAccessController
import dev.evrelix.desktop.platform.macos.MacNotifier
import dev.evrelix.desktop.storage.AtomicJsonStateStore
import java.nio.file.Path

/**
 * The macOS adapter: event-counter activity, notifications through the native bridge, and the
 * input and notification access controllers. The launch configuration's storage directory and
 * notification identifier mapping come in as [storageDirectory] and [nativeNotificationId].
 */
internal class MacDesktopPlatform(
    override val storageDirectory: Path,
    nativeNotificationId: (String) -> String = { it },
    private val bridge: MacBridge = MacBridge.load(),
    private val graphics: CoreGraphics = CoreGraphics.load(),
) : DesktopPlatformAdapter {
    /** The adapter over the default live-state directory, ~/Library/Application Support/EvreLix/LiveState. */
    constructor(bridge: MacBridge = MacBridge.load(), graphics: CoreGraphics = CoreGraphics.load()) :
        this(requireNotNull(desktopStorageDirectory()), bridge = bridge, graphics = graphics)

    /**
     * The adapter for one launch: its storage directory, and notification identifiers mapped
     * through its test profile. requireNotNull refuses a configuration without a directory, as on
     * Windows.
     */
    constructor(
        configuration: DesktopLaunchConfiguration,
        bridge: MacBridge = MacBridge.load(),
        graphics: CoreGraphics = CoreGraphics.load(),
    ) : this(requireNotNull(configuration.storageDirectory), configuration::nativeNotificationId, bridge, graphics)

    // Declared first: the source, the notifier and the controllers below share this one clock.
    override val clock = MacClock(bridge)
    override val source = MacCounterActivitySource(bridge, clock, graphics)
    override val notifier = MacNotifier(bridge, clock, nativeNotificationId)
    // Both controllers hold the same permit, so an input prompt and a notification prompt are
    // never shown at the same time.
    private val consent = MacConsentPermit()
    private val inputAccess = MacInputAccessController(
        bridge,
        readAccess = { (graphics.CGPreflightListenEventAccess() != 0.toByte()) to bridge.eb_consumer_access() },
        consent = consent,
    )
    private val notificationAccess = MacNotificationAccessController(bridge, { clock.now().monotonicMs }, consent)

    // Listen access as Core Graphics reports it without prompting; null when it cannot answer.
    override fun inputAvailable(): Boolean? = try {
        graphics.CGPreflightListenEventAccess() != 0.toByte()
    } catch (_: Exception) {
        null
    } catch (_: LinkageError) {
        null
    }

    override fun observationVerified(): Boolean = source.status().completenessVerified
    override fun sourceFailure(): String? = source.status().failure
    override suspend fun notificationPermission(): Boolean? = notifier.permissionGranted()
    override suspend fun sendTestNotification(): DesktopNotificationTestResult = notifier.sendTestNotification()

    /**
     * Marks the store's directory as excluded from backups, then reads the mark back: 1 is
     * excluded, 0 is not, anything else (or a bridge that cannot answer) is unknown.
     */
    override fun verifyBackupExclusion(store: AtomicJsonStateStore): Boolean? = try {
        val path = store.directory.toAbsolutePath().toString()
        bridge.eb_exclude_live_directory_from_backup(path)
        when (bridge.eb_live_directory_backup_exclusion(path)) {
            1 -> true
            0 -> false
            else -> null
        }
    } catch (_: Exception) {
        null
    } catch (_: LinkageError) {
        null
    }

    override fun attachStateProvider(provider: () -> AppState) = notifier.attachState(provider)

    override fun inputAccessStatus(): DesktopInputAccessStatus = inputAccess.snapshot()

    // The controller has one GUI eligibility for both kinds of access, so both controllers follow it.
    override fun setInputAccessGuiEligible(eligible: Boolean) {
        inputAccess.setGuiEligible(eligible)
        notificationAccess.setGuiEligible(eligible)
    }

    override fun cancelInputAccessPending() = inputAccess.cancelPending()

    override suspend fun requestInputAccess(
        automatic: Boolean,
        automaticAllowed: Boolean,
        enabled: Boolean,
        stillEligible: () -> Boolean,
    ): DesktopInputAccessStatus = inputAccess.request(automatic, automaticAllowed, enabled, stillEligible)

    override fun notificationAccessStatus(): DesktopNotificationAccessStatus = notificationAccess.snapshot()
    override suspend fun refreshNotificationAccess(): DesktopNotificationAccessStatus = notificationAccess.refresh()

    override suspend fun requestNotificationAccess(
        enabled: Boolean,
        allowed: Boolean,
        stillEligible: () -> Boolean,
    ): DesktopNotificationAccessStatus = notificationAccess.request(enabled, allowed, stillEligible)

    override fun cleanupComplete(): Boolean = source.cleanupComplete() &&
        notifier.cleanupComplete() &&
        inputAccess.cleanupComplete() &&
        notificationAccess.cleanupComplete()

    /**
     * Stops the source, then ends GUI eligibility and cancels a pending access prompt so its
     * callback returns; each step runs even when an earlier one throws.
     */
    override fun close() = try {
        source.close()
    } finally {
        try {
            notificationAccess.close()
            inputAccess.setGuiEligible(false)
        } finally {
            inputAccess.cancelPending()
        }
    }
}
