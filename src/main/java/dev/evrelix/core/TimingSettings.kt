package dev.evrelix.core

import kotlinx.serialization.Serializable

@Serializable
data class TimingSettings(
    val workMinutes: Int = 20,
    val windowMinutes: Int = 5,
    val restMinutes: Int = 2,
)
