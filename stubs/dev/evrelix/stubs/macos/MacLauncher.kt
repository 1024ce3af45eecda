// Stand-in launcher: the whole program as on macOS, over the macOS stand-in host.
package dev.evrelix.stubs.macos

import dev.evrelix.desktop.runtime.MacDesktopPlatform
import dev.evrelix.stubs.launchOverStandIn

/**
 * Commands on standard input: key, click, move, sleep SECONDS, allow, deny, grant-input,
 * deny-input. Notifications the program shows are printed.
 */
fun main(args: Array<String>) {
    val host = MacStandInHost()
    val commands = mapOf<String, (List<String>) -> Unit>(
        "key" to { host.key() },
        "click" to { host.click() },
        "move" to { host.move() },
        "sleep" to { host.sleep(it.first().toLong() * 1_000) },
        "allow" to { host.allow() },
        "deny" to { host.deny() },
        "grant-input" to { host.grantInputAccess() },
        "deny-input" to { host.denyInputAccess() },
    )
    launchOverStandIn(args, "Mac OS X", System.getProperty("os.arch"), commands) {
        MacDesktopPlatform(it, host.bridge, host.graphics, { host.foundation }, { host.runLoopMode })
    }
}
