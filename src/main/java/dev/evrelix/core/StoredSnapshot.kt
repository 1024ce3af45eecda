package dev.evrelix.core

import kotlinx.serialization.Serializable

@Serializable
data class StoredSnapshot(val revision: Long, val state: AppState)
