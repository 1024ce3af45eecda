package dev.evrelix.desktop.platform.macos

/**
 * Runs a bridge or framework call; one that throws, or whose native library cannot be linked,
 * reads as no answer.
 */
internal fun <T> nativeAnswer(read: () -> T): T? = try {
    read()
} catch (_: Exception) {
    null
} catch (_: LinkageError) {
    null
}
