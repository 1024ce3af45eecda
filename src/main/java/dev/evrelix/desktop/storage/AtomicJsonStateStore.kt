/*
 * Keeps one JSON snapshot per directory and guards it with revision checks. open validates the
 * path, creates the directory with owner-only access and takes an exclusive lock on writer.lock.
 * If any of that fails, open still returns a store, but one holding a blocked reason that every
 * load and commit reports without touching the disk. commit rereads the file, checks revisions,
 * writes a synced temp file, atomically moves it over state.json, then syncs the directory,
 * calling checkpoint after each stage. load, commit and close share the instance monitor, so calls
 * on one store run one at a time.
 */
package dev.evrelix.desktop.storage

import dev.evrelix.core.DecodeResult
import dev.evrelix.core.StateCodec
import dev.evrelix.core.StateStore
import dev.evrelix.core.StoreCommit
import dev.evrelix.core.StoreLoad
import dev.evrelix.core.StoredSnapshot
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermissions

/**
 * Durable JSON store. A sibling lock prevents concurrent writers, state is
 * replaced atomically, and symbolic links are rejected before reading or
 * replacing the state file.
 */
class AtomicJsonStateStore private constructor(
    internal val directory: Path,
    private val channel: FileChannel?,
    private val writerLock: FileLock?,
    private var blocked: String?,
    private val checkpoint: (CommitStage) -> Unit,
    val createdDirectory: Boolean = false,
) : StateStore, AutoCloseable {
    /**
     * On a successful commit, checkpoint receives these stages in declaration order. A commit that
     * throws never reports the later stages.
     */
    enum class CommitStage { TEMP_SYNCED, REPLACED, DIRECTORY_SYNCED }

    private val target = directory.resolve("state.json")
    private var closed = false

    /**
     * blocked is checked before closed, so a store that opened blocked keeps reporting its open
     * failure even after close.
     */
    override suspend fun load(): StoreLoad = synchronized(this) {
        blocked?.let { return StoreLoad.Blocked(it) }
        if (closed) return StoreLoad.Blocked("store_closed")
        read()
    }

    override suspend fun commit(expectedRevision: Long?, snapshot: StoredSnapshot): StoreCommit = synchronized(this) {
        blocked?.let { return StoreCommit.Failed(it) }
        if (closed) return StoreCommit.Failed("store_closed")
        // The file is reread on every commit, so the revision check compares against what is on
        // disk now. An unreadable file sets blocked, which fails every later call on this store.
        val current = when (val loaded = read()) {
            StoreLoad.Missing -> null
            is StoreLoad.Loaded -> loaded.snapshot
            is StoreLoad.Blocked -> {
                blocked = loaded.reason
                return StoreCommit.Failed(loaded.reason)
            }
        }
        // A missing file counts as revision null. So the first commit must pass a null
        // expectedRevision, and a file at revision 4 needs expectedRevision 4.
        if (current?.revision != expectedRevision) return StoreCommit.Failed("revision_conflict")
        // The new revision must be exactly one higher: null expects 0, and 4 expects 5.
        // Long.MAX_VALUE is refused because adding 1 would wrap to Long.MIN_VALUE.
        if (expectedRevision == Long.MAX_VALUE || snapshot.revision != (expectedRevision ?: -1L) + 1L) {
            return StoreCommit.Failed("invalid_next_revision")
        }
        var temporary: Path? = null
        var replaced = false
        try {
            val bytes = StateCodec.encode(snapshot).toByteArray(Charsets.UTF_8)
            // This limit applies to the encoded UTF-8 bytes and matches read's file-size limit, so
            // an accepted snapshot can be loaded again.
            if (bytes.size > MAX_BYTES) return StoreCommit.Failed("size_limit")
            // The temp file sits in the same directory so the move stays on one filesystem.
            // temporary is set at once so that finally can remove the file if a later step throws.
            val temp = Files.createTempFile(directory, ".state-", ".tmp").also { temporary = it }
            privateFile(temp)
            FileChannel.open(temp, StandardOpenOption.WRITE).use { output ->
                val buffer = ByteBuffer.wrap(bytes)
                // A single write may not consume the whole buffer, so it is repeated until nothing
                // remains.
                while (buffer.hasRemaining()) output.write(buffer)
                // The contents are forced to disk before the move, so state.json never names
                // unsynced data.
                output.force(true)
            }
            checkpoint(CommitStage.TEMP_SYNCED)
            Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            // From here on, readers can see the new snapshot, so a later failure cannot be
            // reported as a clean failure.
            replaced = true
            checkpoint(CommitStage.REPLACED)
            // Syncing the directory makes the rename itself durable. This step is skipped when
            // os.name starts with Windows.
            if (!System.getProperty("os.name").startsWith("Windows")) {
                FileChannel.open(directory, StandardOpenOption.READ).use { channel -> channel.force(true) }
            }
            checkpoint(CommitStage.DIRECTORY_SYNCED)
            StoreCommit.Committed
        } catch (_: IOException) {
            // The file may already hold the new snapshot while its durability is unknown. Blocking
            // stops further commits against that uncertain revision.
            if (replaced) blocked = "commit_durability_uncertain"
            StoreCommit.Failed(if (replaced) "commit_durability_uncertain" else "atomic_write_failed")
        } catch (_: SecurityException) {
            if (replaced) blocked = "commit_durability_uncertain"
            StoreCommit.Failed("storage_access_denied")
        } finally {
            // After a successful move the temp path no longer exists, so cleanup does nothing.
            // Deletion errors are swallowed so they cannot replace the commit result.
            temporary?.let {
                try { if (Files.exists(it, LinkOption.NOFOLLOW_LINKS)) Files.deleteIfExists(it) } catch (_: IOException) { }
            }
        }
    }

    private fun read(): StoreLoad = try {
        when {
            !Files.exists(target, LinkOption.NOFOLLOW_LINKS) -> StoreLoad.Missing
            !Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(target) ->
                StoreLoad.Blocked("unsafe_state_file")
            // Size is checked before reading so an oversized file is never loaded into memory.
            Files.size(target) > MAX_BYTES -> StoreLoad.Blocked("size_limit")
            else -> {
                val text = Files.readString(target)
                when (val decoded = StateCodec.decodeRecoverable(text)) {
                    is DecodeResult.Decoded -> StoreLoad.Loaded(decoded.value)
                    is DecodeResult.Unsupported -> StoreLoad.Blocked("unsupported_schema")
                    is DecodeResult.Corrupt -> StoreLoad.Blocked("corrupt_state")
                }
            }
        }
    } catch (_: IOException) {
        StoreLoad.Blocked("storage_read_failed")
    } catch (_: SecurityException) {
        StoreLoad.Blocked("storage_access_denied")
    }

    /**
     * Repeated calls return early. The finally block closes the channel even if releasing the lock
     * throws.
     */
    @Synchronized override fun close() {
        if (closed) return
        closed = true
        try { writerLock?.release() } finally { channel?.close() }
    }

    companion object {
        /**
         * 4 × 1024 × 1024 = 4,194,304 bytes.
         */
        private const val MAX_BYTES = 4L * 1024L * 1024L
        /**
         * IO and security failures never escape. Instead, they come back as a store whose blocked
         * reason says what went wrong.
         */
        fun open(directory: Path, checkpoint: (CommitStage) -> Unit = {}): AtomicJsonStateStore {
            var openedChannel: FileChannel? = null
            return try {
                // Reject the directory if it or any ancestor is a symbolic link.
                var ancestor: Path? = directory.toAbsolutePath()
                while (ancestor != null) {
                    if (Files.isSymbolicLink(ancestor)) throw IOException("symlink_directory")
                    ancestor = ancestor.parent
                }
                // Only the parents are created recursively. createDirectory is called separately
                // so the code can tell whether this call made the directory itself.
                directory.parent?.let(Files::createDirectories)
                val createdDirectory = try {
                    Files.createDirectory(directory)
                    true
                } catch (_: FileAlreadyExistsException) {
                    false
                }
                // Permissions are tightened even when the directory already existed.
                if (directory.fileSystem.supportedFileAttributeViews().contains("posix")) {
                    Files.setPosixFilePermissions(directory, PosixFilePermissions.fromString("rwx------"))
                }
                val lockPath = directory.resolve("writer.lock")
                if (Files.isSymbolicLink(lockPath)) throw IOException("symlink_lock")
                openedChannel = FileChannel.open(
                    lockPath,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE,
                    LinkOption.NOFOLLOW_LINKS,
                )
                privateFile(lockPath)
                // tryLock returns null when another process holds the lock. It throws
                // OverlappingFileLockException when this JVM already holds it, for example when
                // the same directory is opened twice. Both cases mean a writer is already active.
                val lock = try { openedChannel.tryLock() } catch (_: OverlappingFileLockException) { null }
                if (lock == null) {
                    openedChannel.close()
                    // A blocked store keeps the default createdDirectory of false, even if this
                    // call created the directory.
                    AtomicJsonStateStore(directory, null, null, "writer_already_active", checkpoint)
                } else {
                    AtomicJsonStateStore(directory, openedChannel, lock, null, checkpoint, createdDirectory)
                }
            } catch (_: IOException) {
                openedChannel?.close()
                AtomicJsonStateStore(directory, null, null, "storage_open_failed", checkpoint)
            } catch (_: SecurityException) {
                openedChannel?.close()
                AtomicJsonStateStore(directory, null, null, "storage_access_denied", checkpoint)
            }
        }

        private fun privateFile(path: Path) {
            if (path.fileSystem.supportedFileAttributeViews().contains("posix")) {
                Files.setPosixFilePermissions(path, PosixFilePermissions.fromString("rw-------"))
            }
        }
    }
}
