package dev.evrelix.core

sealed interface StoreLoad {
    data object Missing : StoreLoad
    data class Loaded(val snapshot: StoredSnapshot) : StoreLoad
    data class Blocked(val reason: String) : StoreLoad
}
