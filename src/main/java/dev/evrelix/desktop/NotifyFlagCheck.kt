/*
 * Runs one-shot notification diagnostics. Each flag file is deleted before acting so it fires
 * once, then the controller is asked for access or a test, and its status is logged after a fixed
 * wait.
 */
package dev.evrelix.desktop

import dev.evrelix.desktop.platform.macos.MacBridge
import dev.evrelix.desktop.runtime.DesktopHostController
import java.io.File
import kotlinx.coroutines.delay

/**
 * Opt-in diagnostics triggered by `~/Library/Application Support/EvreLix/`
 * flag files:
 *  - notify-request.flag → requestNotificationAccess()
 *  - notify-test.flag    → requestNotificationTest(), then a delivered-notification dump
 * Plus delivered-notification / settings dumps gated by the
 * EVRELIX_NOTIFY_WATCH and EVRELIX_NOTIFY_TEST environment variables.
 */
suspend fun runNotifyFlagCheck(controller: DesktopHostController) {
    val reqFlag = File(System.getProperty("user.home"), "Library/Application Support/EvreLix/notify-request.flag")
    if (reqFlag.isFile) {
        reqFlag.delete()
        delay(2000)
        NotifyDebug.log("request flag -> requestNotificationAccess")
        controller.requestNotificationAccess()
        // The fixed delays give the asynchronous request time to update controller.status before
        // it is read, since the waits are not tied to any completion signal.
        delay(5000)
        NotifyDebug.log("after request: status=${controller.status.value.notificationAccess}")
    }
    val flag = File(System.getProperty("user.home"), "Library/Application Support/EvreLix/notify-test.flag")
    if (flag.isFile) {
        flag.delete()
        delay(2000)
        controller.requestNotificationTest()
        delay(3000)
        // runCatching keeps a failed native bridge load or dump from aborting the remaining
        // checks.
        runCatching { MacBridge.load().eb_notification_dump_delivered() }
    }
    if (System.getenv("EVRELIX_NOTIFY_WATCH") == "1") {
        // Polls the delivered list 36 times at 5 s intervals, about three minutes in total.
        repeat(36) { delay(5000); runCatching { MacBridge.load().eb_notification_dump_delivered() } }
    }
    if (System.getenv("EVRELIX_NOTIFY_TEST") != "1") return
    runCatching { MacBridge.load().eb_notification_settings_dump() }
    delay(3000)
    controller.requestNotificationTest()
    delay(4000)
    println("EVRELIX-NOTIFY-TEST result=${controller.status.value.notificationTestResult} permission=${controller.status.value.notificationPermission}")
    runCatching { MacBridge.load().eb_notification_dump_delivered() }
    delay(2000)
}
