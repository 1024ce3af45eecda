/*
 * Which action a desktop notification control performs: check, request-or-settings, or test.
 */
package dev.evrelix.desktop

internal enum class DesktopNotificationActionKind { CHECK, REQUEST_OR_SETTINGS, TEST }
