/*
 * Registers an app-reopened listener at construction and removes it on close. Each event runs
 * onReopen through dispatch unless the binding is closed by then.
 */
package dev.evrelix.desktop

import java.awt.desktop.AppReopenedListener
import java.awt.desktop.SystemEventListener
import java.util.concurrent.atomic.AtomicBoolean

internal class DesktopReopenBinding(
    register: (SystemEventListener) -> Unit,
    private val remove: (SystemEventListener) -> Unit,
    private val dispatch: (() -> Unit) -> Unit,
    private val onReopen: () -> Unit,
) : AutoCloseable {
    private val closed = AtomicBoolean(false)
    private val listener = AppReopenedListener {
        dispatch {
            // Checked inside the dispatched block, so events queued before close are dropped.
            if (!closed.get()) onReopen()
        }
    }

    init {
        register(listener)
    }

    override fun close() {
        // compareAndSet makes repeated close calls remove the listener just once.
        if (closed.compareAndSet(false, true)) remove(listener)
    }
}
