// Stand-in launcher support: starts the whole program as if on another system, over a stand-in host.
package dev.evrelix.stubs

import dev.evrelix.desktop.platform.DesktopProbe
import dev.evrelix.desktop.runDesktop
import dev.evrelix.desktop.runtime.DesktopLaunchConfiguration
import dev.evrelix.desktop.runtime.DesktopLaunchOption
import dev.evrelix.desktop.runtime.DesktopPlatformAdapter
import dev.evrelix.desktop.runtime.parseDesktopLaunch
import dev.evrelix.desktop.runtime.resolveDesktopLaunch
import kotlin.concurrent.thread
import kotlin.system.exitProcess

/**
 * Takes the same options as the program's main, parsed and resolved for [osName], and starts the
 * program through the same function over the adapter [create] builds. Each line on standard input
 * is a command to the host: its first word names one of [commands], the rest are its arguments.
 */
internal fun launchOverStandIn(
    args: Array<String>,
    osName: String,
    architecture: String,
    commands: Map<String, (List<String>) -> Unit>,
    create: (DesktopLaunchConfiguration) -> DesktopPlatformAdapter,
) {
    val configuration = try {
        val option = parseDesktopLaunch(args, osName)
        if (option is DesktopLaunchOption.Probe) {
            DesktopProbe.runIfRequested(args)
            return
        }
        resolveDesktopLaunch(option, osName, architecture, System.getProperty("user.home"), System.getenv("LOCALAPPDATA"))
    } catch (exception: IllegalArgumentException) {
        System.err.println(exception.message)
        exitProcess(2)
    }
    thread(isDaemon = true, name = "stand-in-commands") {
        println("host commands: ${commands.keys.sorted().joinToString(" ")}")
        System.`in`.bufferedReader().forEachLine { line ->
            val words = line.trim().split(Regex("\\s+")).filter(String::isNotEmpty)
            val command = words.firstOrNull()?.let(commands::get)
            when {
                words.isEmpty() -> {}
                command == null -> println("unknown command: ${words.first()}")
                else -> runCatching { command(words.drop(1)) }.onFailure { println("${words.first()} failed: $it") }
            }
        }
    }
    runDesktop(configuration, create)
}
