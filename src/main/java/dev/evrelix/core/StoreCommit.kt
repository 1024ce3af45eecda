package dev.evrelix.core

sealed interface StoreCommit {
    data object Committed : StoreCommit
    data class Failed(val reason: String) : StoreCommit
}
