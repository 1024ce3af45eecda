/*
 * Optional texts, access request and recovery label for the desktop input-access UI.
 */
package dev.evrelix.desktop

import dev.evrelix.ui.AccessRequestUi

internal data class DesktopInputAccessPresentation(
    val summary: String? = null,
    val reason: String? = null,
    val request: AccessRequestUi? = null,
    val recoveryLabel: String? = null,
)
