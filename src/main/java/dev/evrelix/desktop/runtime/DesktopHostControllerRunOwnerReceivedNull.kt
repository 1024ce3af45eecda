package dev.evrelix.desktop.runtime

// Yields no message.
internal val receivedValueOrNull: suspend () -> DesktopHostController.Message? = { null }
