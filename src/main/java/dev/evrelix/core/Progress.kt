package dev.evrelix.core

import kotlinx.serialization.Serializable

/** A badge is earned for each ten rests in one streak. */
@Serializable
data class Progress(
    val total: Long = 0,
    val streak: Long = 0,
    val badges: Int = 0,
)
