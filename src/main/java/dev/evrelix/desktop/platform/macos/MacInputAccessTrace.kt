/*
 * Records one step of an input access attempt with both permission states; return value and
 * timestamp stay null unless supplied.
 */
package dev.evrelix.desktop.platform.macos

import dev.evrelix.desktop.runtime.DesktopPermissionState

internal data class MacInputAccessTrace(
    val attempt: Long,
    val origin: MacInputAccessOrigin,
    val action: MacInputAccessAction,
    val stage: MacInputAccessStage,
    val cg: DesktopPermissionState,
    val hid: DesktopPermissionState,
    val returned: Boolean? = null,
    val atMs: Long? = null,
)
