/*
 * Maps runtime status and helper flag to input-access UI; the result has every field null.
 */
@file:JvmName("DesktopInputAccessPresentationKt")

package dev.evrelix.desktop

import dev.evrelix.desktop.runtime.DesktopRuntimeStatus

internal fun desktopInputAccessPresentation(
    runtime: DesktopRuntimeStatus,
    helperEnabled: Boolean,
): DesktopInputAccessPresentation =
    DesktopInputAccessPresentation()
