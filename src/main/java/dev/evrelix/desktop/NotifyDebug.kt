/*
 * Appends timestamped lines to a debug log file under the user's home directory.
 */
package dev.evrelix.desktop

import java.io.File

internal object NotifyDebug {
    private val file by lazy {
        File(
            System.getProperty("user.home"),
            "Library/Application Support/EvreLix/notify-debug.log"
        )
    }

    fun log(message: String) {
        // Write errors are swallowed.
        runCatching { file.appendText("${System.currentTimeMillis()} $message\n") }
    }
}
