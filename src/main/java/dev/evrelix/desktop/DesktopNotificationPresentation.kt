/*
 * Optional notice, access request, action kind and recovery label for the desktop notification UI.
 */
package dev.evrelix.desktop

import dev.evrelix.ui.AccessRequestUi

internal data class DesktopNotificationPresentation(
    val notice: String? = null,
    val actionRequest: AccessRequestUi? = null,
    val actionKind: DesktopNotificationActionKind? = null,
    val recoveryLabel: String? = null,
)
