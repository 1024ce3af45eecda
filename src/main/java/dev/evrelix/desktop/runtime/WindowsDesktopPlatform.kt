package dev.evrelix.desktop.runtime

import dev.evrelix.desktop.platform.windows.WindowsActivitySource
import dev.evrelix.desktop.platform.windows.WindowsClock
import dev.evrelix.desktop.platform.windows.WindowsNotifier
import dev.evrelix.desktop.storage.AtomicJsonStateStore
import java.nio.file.Path

internal class WindowsDesktopPlatform(
    override val storageDirectory: Path = windowsStorageDirectory(
        localAppData = System.getenv("LOCALAPPDATA"),
        userHome = System.getProperty("user.home"),
    ),
) : DesktopPlatformAdapter {
    override val clock = WindowsClock()
    /**
     * Clock must be declared first: initializers run in order, so source and notifier get the same
     * initialized instance.
     */
    override val source = WindowsActivitySource(clock)
    override val notifier = WindowsNotifier(clock)
    override fun inputAvailable(): Boolean = source.status().registered
    override fun observationVerified(): Boolean = source.status().completenessVerified
    override fun sourceFailure(): String? = source.status().failure
    // This platform reports no notification permission state.
    override suspend fun notificationPermission(): Boolean? = null
    // This platform has no backup exclusion check to report.
    override fun verifyBackupExclusion(store: AtomicJsonStateStore): Boolean? = null
    /**
     * Both parts must report finished; the notifier isn't asked if the source isn't.
     */
    override fun cleanupComplete(): Boolean = source.cleanupComplete() && notifier.cleanupComplete()
    /**
     * The finally block closes the notifier even when closing the source throws.
     */
    override fun close() = try { source.close() } finally { notifier.close() }
}
