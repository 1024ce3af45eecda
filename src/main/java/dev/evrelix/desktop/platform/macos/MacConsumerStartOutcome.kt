package dev.evrelix.desktop.platform.macos

/**
 * How the HID consumer start ended; printed as the lowercased name.
 */
internal enum class MacConsumerStartOutcome { NOT_STARTED, STARTED, START_RETURNED_NULL, BRIDGE_UNAVAILABLE }
