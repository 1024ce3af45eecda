package dev.evrelix.core

/**
 * commit writes revision expectedRevision + 1 (0 when nothing is stored yet) only while the
 * stored revision is still expectedRevision.
 */
interface StateStore {
    suspend fun load(): StoreLoad
    suspend fun commit(expectedRevision: Long?, snapshot: StoredSnapshot): StoreCommit
}
