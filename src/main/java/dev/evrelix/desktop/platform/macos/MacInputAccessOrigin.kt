/*
 * Tells whether an input access attempt began at startup or from a user.
 */
package dev.evrelix.desktop.platform.macos

internal enum class MacInputAccessOrigin {
    VISIBLE_GUI_STARTUP,
    USER_ACTION,
}
