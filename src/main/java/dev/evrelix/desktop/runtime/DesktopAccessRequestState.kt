/*
 * Lists each stage an access request can reach, from never asked through its outcomes.
 */
package dev.evrelix.desktop.runtime

/** Where the last access request stands; NOT_REQUESTED is the default. */
enum class DesktopAccessRequestState {
    NOT_REQUESTED,
    REQUESTING,
    REQUESTED,
    SETTINGS_OPENED,
    UNAVAILABLE,
    GUI_NOT_READY,
}
