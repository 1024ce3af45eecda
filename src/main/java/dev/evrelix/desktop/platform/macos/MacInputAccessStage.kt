/*
 * Lists the steps and outcomes an input access attempt can reach, from dispatch to its result.
 */
package dev.evrelix.desktop.platform.macos

internal enum class MacInputAccessStage {
    CALLER_DISPATCH,
    NATIVE_API_BEFORE,
    NATIVE_API_RETURN,
    ALREADY_GRANTED,
    ALREADY_REQUESTED,
    EXISTING_DENIAL,
    SETTINGS_OPENED,
    SETTINGS_FAILED,
    GUI_NOT_READY,
    CANCELLED,
    BRIDGE_UNAVAILABLE,
    TIMED_OUT,
}
