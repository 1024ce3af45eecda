/*
 * Copies the controller's current time into a Compose state about once a second, forever, until
 * the calling coroutine is cancelled at the delay.
 */
package dev.evrelix.desktop

import androidx.compose.runtime.MutableState
import dev.evrelix.core.TimePoint
import dev.evrelix.desktop.runtime.DesktopHostController
import kotlinx.coroutines.delay

internal suspend fun keepDisplayNowUpdated(
    controller: DesktopHostController,
    displayNow: MutableState<TimePoint>,
) {
    while (true) {
        displayNow.value = controller.now()
        delay(1_000)
    }
}
