package dev.evrelix.desktop.runtime

/** What awaitClosed reports once the controller has stopped. */
enum class DesktopCloseResult { CLOSED, CLEANUP_INCOMPLETE }
