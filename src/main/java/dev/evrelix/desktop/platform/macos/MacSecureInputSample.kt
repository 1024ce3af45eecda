/*
 * One secure-input reading, tagged with a generation and bracketed by two millisecond timestamps.
 */
package dev.evrelix.desktop.platform.macos

internal data class MacSecureInputSample(
    val generation: Long,
    val state: Int,
    val beforeMs: Long,
    val afterMs: Long,
)
