@file:JvmName("DesktopPlatformAdapterKt")

package dev.evrelix.desktop.runtime

import java.nio.file.Path

/**
 * Matching is by name prefix, e.g. "Mac OS X" gives MACOS. Windows also needs an amd64 or x86_64
 * architecture, compared case-insensitively.
 */
internal fun desktopPlatform(
    osName: String,
    architecture: String,
): DesktopPlatform = when {
    osName.startsWith("Mac") -> DesktopPlatform.MACOS
    osName.startsWith("Windows") &&
        architecture.lowercase() in setOf("amd64", "x86_64") -> DesktopPlatform.WINDOWS_X64
    else -> DesktopPlatform.UNSUPPORTED
}

/**
 * Returns null on unsupported hosts, so callers must handle having no adapter.
 */
internal fun createDesktopPlatform(): DesktopPlatformAdapter? =
    when (
        desktopPlatform(
            osName = System.getProperty("os.name"),
            architecture = System.getProperty("os.arch"),
        )
    ) {
        DesktopPlatform.MACOS -> MacDesktopPlatform()
        DesktopPlatform.WINDOWS_X64 -> WindowsDesktopPlatform()
        DesktopPlatform.UNSUPPORTED -> null
    }

internal fun createDesktopPlatform(
    configuration: DesktopLaunchConfiguration,
): DesktopPlatformAdapter? =
    when (
        desktopPlatform(
            osName = System.getProperty("os.name"),
            architecture = System.getProperty("os.arch"),
        )
    ) {
        DesktopPlatform.MACOS -> MacDesktopPlatform(configuration)
        // Windows needs a configured storage directory; requireNotNull throws
        // IllegalArgumentException when it is null.
        DesktopPlatform.WINDOWS_X64 ->
            WindowsDesktopPlatform(requireNotNull(configuration.storageDirectory))
        DesktopPlatform.UNSUPPORTED -> null
    }

internal fun desktopStorageDirectory(): Path? =
    when (
        desktopPlatform(
            osName = System.getProperty("os.name"),
            architecture = System.getProperty("os.arch"),
        )
    ) {
        // For example ~/Library/Application Support/EvreLix/LiveState.
        DesktopPlatform.MACOS -> Path.of(
            System.getProperty("user.home"),
            "Library",
            "Application Support",
            "EvreLix",
            "LiveState",
        )
        DesktopPlatform.WINDOWS_X64 -> windowsStorageDirectory(
            localAppData = System.getenv("LOCALAPPDATA"),
            userHome = System.getProperty("user.home"),
        )
        DesktopPlatform.UNSUPPORTED -> null
    }
