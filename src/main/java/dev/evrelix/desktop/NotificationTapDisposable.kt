/*
 * When the effect is disposed, closes the tap binding, or does nothing if it is null.
 */
package dev.evrelix.desktop

import androidx.compose.runtime.DisposableEffectResult

internal class NotificationTapDisposable(
    private val tap: DesktopNotificationTapBinding?
) : DisposableEffectResult {
    override fun dispose() {
        tap?.close()
    }
}
