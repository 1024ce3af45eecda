package dev.evrelix.desktop

import androidx.compose.ui.window.application
import dev.evrelix.desktop.platform.DesktopProbe
import dev.evrelix.desktop.runtime.DesktopHostController
import dev.evrelix.desktop.runtime.DesktopLaunchConfiguration
import dev.evrelix.desktop.runtime.DesktopLaunchOption
import dev.evrelix.desktop.runtime.DesktopPlatformAdapter
import dev.evrelix.desktop.runtime.createDesktopPlatform
import dev.evrelix.desktop.runtime.parseDesktopLaunch
import dev.evrelix.desktop.runtime.resolveDesktopLaunch
import kotlin.system.exitProcess

/** A refused option prints its message and exits with 2; a probe runs and ends; else the window starts. */
fun main(args: Array<String>) {
    val configuration = try {
        val option = parseDesktopLaunch(args)
        if (option is DesktopLaunchOption.Probe) {
            DesktopProbe.runIfRequested(args)
            return
        }
        resolveDesktopLaunch(option)
    } catch (exception: IllegalArgumentException) {
        System.err.println(exception.message)
        exitProcess(2)
    }
    runDesktop(configuration)
}

/** Starts the window with its controller; the stand-in launchers come in here with their own adapter. */
internal fun runDesktop(
    configuration: DesktopLaunchConfiguration,
    createPlatform: (DesktopLaunchConfiguration) -> DesktopPlatformAdapter? = ::createDesktopPlatform,
) {
    val controller = DesktopHostController(configuration, createPlatform)
    application(exitProcessOnExit = false) {
        DesktopWindow(controller, configuration)
    }
}
