/*
 * Checks AtomicJsonStateStore on a fresh LiveState directory: the commit revision rules, reading
 * back what was written, the refusal of a second writer, and state files that block loading.
 */
package dev.evrelix.desktop.storage

import dev.evrelix.core.AppState
import dev.evrelix.core.DecodeResult
import dev.evrelix.core.Phase
import dev.evrelix.core.StateCodec
import dev.evrelix.core.StoreCommit
import dev.evrelix.core.StoreLoad
import dev.evrelix.core.StoredSnapshot
import dev.evrelix.core.TimePoint
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

class AtomicJsonStateStoreTest {
    /**
     * LiveState itself is not created here; the second test creates it before writing state.json.
     */
    private val directory = Files.createTempDirectory("store").resolve("LiveState")
    private val paused = AppState(Phase.Paused(TimePoint("run", 5, 6)))

    @Test
    fun `commits follow the revision rules and load back what was written`() = runBlocking {
        AtomicJsonStateStore.open(directory).use { store ->
            assertEquals(StoreLoad.Missing, store.load())
            // Revision trace: from Missing, commit(null, 0) succeeds; a second commit(null, ...)
            // conflicts because revision 0 now exists; commit(0, 2) is refused while commit(0, 1)
            // is accepted as the revision after 0.
            assertEquals(StoreCommit.Committed, store.commit(null, StoredSnapshot(0, AppState())))
            assertEquals(StoreCommit.Failed("revision_conflict"), store.commit(null, StoredSnapshot(0, paused)))
            assertEquals(StoreCommit.Failed("invalid_next_revision"), store.commit(0, StoredSnapshot(2, paused)))
            assertEquals(StoreCommit.Committed, store.commit(0, StoredSnapshot(1, paused)))
            assertEquals(StoreLoad.Loaded(StoredSnapshot(1, paused)), store.load())
            // A second writer on the same directory is refused while the first holds it.
            assertEquals(StoreLoad.Blocked("writer_already_active"), AtomicJsonStateStore.open(directory).load())
        }
    }

    @Test
    fun `a newer schema, corrupt text and a linked state file block the store`() = runBlocking {
        val text = StateCodec.encode(StoredSnapshot(3, paused))
        assertEquals(DecodeResult.Decoded(StoredSnapshot(3, paused)), StateCodec.decodeRecoverable(text))
        Files.createDirectories(directory)
        val state = directory.resolve("state.json")
        // The schema bump relies on the encoded text containing "schema":1 with no spaces;
        // dropping three characters truncates the JSON, and a snapshot holding only a revision
        // also counts as corrupt.
        val cases = mapOf(
            text.replace("\"schema\":1", "\"schema\":2") to "unsupported_schema",
            text.dropLast(3) to "corrupt_state",
            "{\"schema\":1,\"snapshot\":{\"revision\":1}}" to "corrupt_state",
        )
        for ((content, reason) in cases) {
            Files.writeString(state, content)
            // Each case opens and closes its own store, so the writer one case holds is released
            // before the next case opens.
            AtomicJsonStateStore.open(directory).use { assertEquals(StoreLoad.Blocked(reason), it.load()) }
        }
        Files.delete(state)
        // The link is reported as unsafe_state_file rather than as corrupt content, even though
        // its target is an empty file.
        Files.createSymbolicLink(state, Files.createTempFile("elsewhere", ".json"))
        AtomicJsonStateStore.open(directory).use { assertEquals(StoreLoad.Blocked("unsafe_state_file"), it.load()) }
    }
}
