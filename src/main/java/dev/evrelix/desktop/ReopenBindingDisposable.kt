/*
 * When the effect is disposed, closes the reopen binding, or does nothing if it is null.
 */
package dev.evrelix.desktop

import androidx.compose.runtime.DisposableEffectResult

internal class ReopenBindingDisposable(
    private val binding: DesktopReopenBinding?
) : DisposableEffectResult {
    override fun dispose() {
        binding?.close()
    }
}
