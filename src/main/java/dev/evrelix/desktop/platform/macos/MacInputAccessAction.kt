/*
 * Two input-access actions, REQUEST and OPEN_SETTINGS; no behavior is defined here.
 */
package dev.evrelix.desktop.platform.macos

internal enum class MacInputAccessAction {
    REQUEST,
    OPEN_SETTINGS
}
