package dev.evrelix.desktop.runtime

// Passes a received message through unchanged.
internal val receivedValue: suspend (DesktopHostController.Message) -> DesktopHostController.Message = { it }
