/*
 * Lists the twelve stages a macOS notification trace entry can record.
 */
package dev.evrelix.desktop.platform.macos

internal enum class MacNotificationStage { QUERY_STARTED, QUERY_RETURNED, QUERY_TIMEOUT, DISPATCH, API_BEFORE, API_RETURN, TARGET_SETTINGS_DISPATCHED, GENERIC_SETTINGS_FALLBACK, STATUS_CHANGED, CANCELLED, FAILED, PENDING_TIMEOUT }
