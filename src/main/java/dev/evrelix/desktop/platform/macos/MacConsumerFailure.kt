/*
 * Records one decoded failure: stage, I/O category, continuous time and generation.
 */
package dev.evrelix.desktop.platform.macos

internal data class MacConsumerFailure(
    val stage: MacConsumerFailureStage,
    val category: MacConsumerIoCategory,
    val continuousMs: Long,
    val generation: Long,
)
