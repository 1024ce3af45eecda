/*
 * Holds the two input-permission states and the outcome of the access request; access counts as
 * granted only when both states are GRANTED.
 */
package dev.evrelix.desktop.runtime

data class DesktopInputAccessStatus(
    val cg: DesktopPermissionState = DesktopPermissionState.UNKNOWN,
    val hid: DesktopPermissionState = DesktopPermissionState.UNKNOWN,
    val request: DesktopAccessRequestState = DesktopAccessRequestState.NOT_REQUESTED,
    val requestReturnValue: Boolean? = null,
    val automaticAttempted: Boolean = false,
) {
    val granted: Boolean
        get() = cg == DesktopPermissionState.GRANTED &&
            hid == DesktopPermissionState.GRANTED
}
