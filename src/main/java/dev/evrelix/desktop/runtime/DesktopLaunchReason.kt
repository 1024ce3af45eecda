/*
 * Three launch causes: a user open, a desktop login, or unknown.
 */
package dev.evrelix.desktop.runtime

enum class DesktopLaunchReason {
    USER_OPEN,
    DESKTOP_LOGIN,
    UNKNOWN,
}
