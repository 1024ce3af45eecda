/*
 * Builds the Windows desktop platform adapter from native library bindings, shares one clock
 * between the activity source and the notifier, and passes status and cleanup queries on to those
 * two.
 */
package dev.evrelix.desktop.runtime

import dev.evrelix.desktop.platform.windows.WindowsActivitySource
import dev.evrelix.desktop.platform.windows.WindowsClock
import dev.evrelix.desktop.platform.windows.WindowsKernel32
import dev.evrelix.desktop.platform.windows.WindowsNotifier
import dev.evrelix.desktop.platform.windows.WindowsShell32
import dev.evrelix.desktop.platform.windows.WindowsShellNotifications
import dev.evrelix.desktop.platform.windows.WindowsUser32
import dev.evrelix.desktop.platform.windows.WindowsWts
import dev.evrelix.desktop.storage.AtomicJsonStateStore
import java.nio.file.Path

/**
 * Storage defaults come from LOCALAPPDATA and user.home, and each native library is loaded unless
 * one is passed in.
 */
internal class WindowsDesktopPlatform(
    override val storageDirectory: Path = windowsStorageDirectory(
        localAppData = System.getenv("LOCALAPPDATA"),
        userHome = System.getProperty("user.home"),
    ),
    kernel32: WindowsKernel32 = WindowsKernel32.load(),
    user32: WindowsUser32 = WindowsUser32.load(),
    shell32: WindowsShell32 = WindowsShell32.load(),
    wtsapi32: WindowsWts = WindowsWts.load(),
) : DesktopPlatformAdapter {
    /**
     * Declared first because the source and notifier initializers, which run in order, read it.
     */
    override val clock = WindowsClock(kernel32)
    override val source = WindowsActivitySource(clock, kernel32, user32, wtsapi32)
    override val notifier = WindowsNotifier(clock, WindowsShellNotifications(user32, kernel32, shell32, clock))
    /**
     * These three each call status() separately, so their answers need not share one snapshot.
     */
    override fun inputAvailable(): Boolean = source.status().registered
    override fun observationVerified(): Boolean = source.status().completenessVerified
    override fun sourceFailure(): String? = source.status().failure
    // This platform reports no notification permission state.
    override suspend fun notificationPermission(): Boolean? = null
    // This platform has no backup exclusion check to report.
    override fun verifyBackupExclusion(store: AtomicJsonStateStore): Boolean? = null
    /**
     * With &&, the notifier is not queried once the source reports incomplete cleanup.
     */
    override fun cleanupComplete(): Boolean = source.cleanupComplete() && notifier.cleanupComplete()
    /**
     * The finally still closes the notifier if source.close() throws, and a throw from
     * notifier.close() then replaces the source's exception.
     */
    override fun close() = try { source.close() } finally { notifier.close() }
}
