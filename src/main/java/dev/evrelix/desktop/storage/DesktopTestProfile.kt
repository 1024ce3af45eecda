/*
 * Builds or reopens a per-ID test profile under the home's Library/Application
 * Support/EvreLixTestProfiles directory and returns the path of its LiveState store. prepare
 * checks the ID and home and creates any missing parent directories with owner-only permissions.
 * It writes a marker file only when it creates the profile directory itself. It then checks the
 * directory permissions, the marker's exact content and permissions, and that nothing else is
 * present. rejectLinks runs before and after creation so that no symbolic link can sit on the path
 * to LiveState.
 */
package dev.evrelix.desktop.storage

import java.nio.ByteBuffer
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermissions

object DesktopTestProfile {
    private val directoryPermissions = PosixFilePermissions.fromString("rwx------")
    private val filePermissions = PosixFilePermissions.fromString("rw-------")
    private const val MARKER = "profile-v1.txt"

    /**
     * The whole ID must match: 1 to 32 characters, starting with a lowercase letter or digit, then
     * lowercase letters, digits or hyphens; "a-1" passes, "-a" and "A" fail.
     */
    fun validId(id: String): Boolean = Regex("[a-z0-9][a-z0-9-]{0,31}").matches(id)

    fun prepare(home: Path, id: String): Path {
        require(validId(id)) { "Invalid test profile ID" }
        require(home.isAbsolute && home.normalize() == home) { "Home must be an absolute normalized path" }
        val profile = home
            .resolve("Library/Application Support/EvreLixTestProfiles")
            .resolve(id)
        rejectLinks(profile.resolve("LiveState"))
        require(Files.isDirectory(home, LinkOption.NOFOLLOW_LINKS)) { "Home directory is unavailable" }
        var parent = home
        for (name in listOf("Library", "Application Support", "EvreLixTestProfiles")) {
            parent = parent.resolve(name)
            if (!Files.exists(parent, LinkOption.NOFOLLOW_LINKS)) {
                Files.createDirectory(parent, PosixFilePermissions.asFileAttribute(directoryPermissions))
            }
            require(
                Files.isDirectory(parent, LinkOption.NOFOLLOW_LINKS) &&
                    !Files.isSymbolicLink(parent),
            ) { "Unsafe profile parent" }
        }
        // An existing profile directory is reused with created set to false, so no marker is
        // written and the checks below must accept the marker already there.
        val created = try {
            Files.createDirectory(profile, PosixFilePermissions.asFileAttribute(directoryPermissions))
            true
        } catch (e: FileAlreadyExistsException) {
            false
        }
        val marker = profile.resolve(MARKER)
        val expected =
            "EvreLix test profile v1\nid=$id\n"
        if (created) {
            Files.newByteChannel(
                marker, setOf(StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE),
                PosixFilePermissions.asFileAttribute(filePermissions),
            ).use { channel ->
                val data = ByteBuffer.wrap(expected.toByteArray())
                // A single write may consume fewer bytes than remain, so the loop runs until the
                // buffer is empty.
                while (data.hasRemaining()) {
                    channel.write(data)
                }
            }
        }
        rejectLinks(profile.resolve("LiveState"))
        require(
            Files.isDirectory(profile, LinkOption.NOFOLLOW_LINKS) &&
                Files.getPosixFilePermissions(profile, LinkOption.NOFOLLOW_LINKS) == directoryPermissions,
        ) { "Unsafe profile directory" }
        // The size is compared before the content is read, and the text must equal the expected
        // marker byte for byte, including the id line.
        require(
            Files.isRegularFile(marker, LinkOption.NOFOLLOW_LINKS) &&
                !Files.isSymbolicLink(marker) &&
                Files.size(marker) == expected.toByteArray().size.toLong() &&
                Files.getPosixFilePermissions(marker, LinkOption.NOFOLLOW_LINKS) == filePermissions &&
                Files.readString(marker) == expected,
        ) { "Unknown test profile marker" }
        // Any entry other than the marker and LiveState, such as a stray file, makes prepare fail.
        Files.newDirectoryStream(profile).use { entries ->
            require(entries.all { it.fileName.toString() in setOf(MARKER, "LiveState") }) {
                "Unknown test profile contents"
            }
        }
        val store = profile.resolve("LiveState")
        // LiveState is not created here; it may be missing, but if it exists it must be a real
        // directory.
        require(!Files.exists(store, LinkOption.NOFOLLOW_LINKS) ||
            Files.isDirectory(store, LinkOption.NOFOLLOW_LINKS)) { "Unsafe test store directory" }
        return store
    }

    // Rejects the path if it or any of its ancestors is a symbolic link.
    private fun rejectLinks(path: Path) {
        var current: Path? = path
        while (current != null) {
            require(!Files.isSymbolicLink(current)) { "Symlink in test profile path" }
            current = current.parent
        }
    }
}
