package dev.evrelix.stubs.macos

/** Stands in for a delivered macOS notification: one the stand-in notification centre has shown. */
internal data class MacStandInNotification(val identifier: String, val title: String, val body: String)
