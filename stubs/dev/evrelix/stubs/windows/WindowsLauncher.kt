// Stand-in launcher: the whole program as on Windows x64, over the Windows stand-in host.
package dev.evrelix.stubs.windows

import dev.evrelix.desktop.runtime.WindowsDesktopPlatform
import dev.evrelix.stubs.launchOverStandIn

/**
 * Commands on standard input: key, click, move, sleep SECONDS, suspend, resume, lock, unlock.
 * Balloons the program shows are printed.
 */
fun main(args: Array<String>) {
    val host = WindowsHost(System.out)
    val commands = mapOf<String, (List<String>) -> Unit>(
        "key" to { host.key() },
        "click" to { host.click() },
        "move" to { host.move() },
        "sleep" to { host.sleep(it.first().toLong() * 1_000) },
        "suspend" to { host.suspend() },
        "resume" to { host.resume() },
        "lock" to { host.lock() },
        "unlock" to { host.unlock() },
    )
    launchOverStandIn(args, "Windows 11", "amd64", commands) {
        WindowsDesktopPlatform(requireNotNull(it.storageDirectory), host.kernel32, host.user32, host.shell32, host.wtsapi32)
    }
}
