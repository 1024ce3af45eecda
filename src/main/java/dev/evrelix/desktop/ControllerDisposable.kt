/*
 * Closes the host controller whenever the Compose effect returning this result is disposed.
 */
package dev.evrelix.desktop

import androidx.compose.runtime.DisposableEffectResult
import dev.evrelix.desktop.runtime.DesktopHostController

internal class ControllerDisposable(private val controller: DesktopHostController) : DisposableEffectResult {
    override fun dispose() = controller.close()
}
