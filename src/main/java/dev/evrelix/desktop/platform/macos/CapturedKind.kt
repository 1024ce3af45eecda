package dev.evrelix.desktop.platform.macos

/**
 * Key repeat is a flag on CapturedInput, not a separate kind.
 */
internal enum class CapturedKind { PRESS, RELEASE, MOTION }
