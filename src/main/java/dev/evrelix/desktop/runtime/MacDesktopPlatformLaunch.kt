package dev.evrelix.desktop.runtime

import dev.evrelix.desktop.platform.macos.CoreGraphics
import dev.evrelix.desktop.platform.macos.MacBridge

// The two forms in which createDesktopPlatform builds the macOS adapter. They stand apart from the
// class because they need the launch configuration and the default directory, which compile only
// together with both platforms.

/**
 * The adapter over the default live-state directory, ~/Library/Application Support/EvreLix/LiveState.
 */
internal fun MacDesktopPlatform(
    bridge: MacBridge = MacBridge.load(),
    graphics: CoreGraphics = CoreGraphics.load(),
): MacDesktopPlatform = MacDesktopPlatform(
    requireNotNull(desktopStorageDirectory()),
    bridge = bridge,
    graphics = graphics,
)

/**
 * The adapter for one launch: its storage directory, and notification identifiers mapped through
 * its test profile. requireNotNull refuses a configuration without a directory, as on Windows.
 */
internal fun MacDesktopPlatform(
    configuration: DesktopLaunchConfiguration,
    bridge: MacBridge = MacBridge.load(),
    graphics: CoreGraphics = CoreGraphics.load(),
): MacDesktopPlatform = MacDesktopPlatform(
    requireNotNull(configuration.storageDirectory),
    configuration::nativeNotificationId,
    bridge,
    graphics,
)
