/*
 * Result of one counter classification: an activity summary plus baseline, unknown and failure
 * state.
 */
package dev.evrelix.desktop.platform.macos

import dev.evrelix.core.DesktopActivitySummary

data class MacCounterClassification(
    val summary: DesktopActivitySummary = DesktopActivitySummary(),
    val baselineEstablished: Boolean = false,
    val unknown: Boolean = false,
    val unknownReason: String? = null,
    val failure: String? = null,
)
