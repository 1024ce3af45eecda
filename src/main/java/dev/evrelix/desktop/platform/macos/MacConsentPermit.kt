/*
 * Grants one exclusive owner token at a time: acquire always bumps the generation but returns it
 * only if unowned, and release clears only a matching owner.
 */
package dev.evrelix.desktop.platform.macos

import java.util.concurrent.atomic.AtomicLong

internal class MacConsentPermit {
    private val generation = AtomicLong(0)
    private val activeOwner = AtomicLong(0)

    fun acquire(): Long? {
        val next = generation.incrementAndGet()
        return next.takeIf { activeOwner.compareAndSet(0, it) }
    }

    fun release(owner: Long) {
        activeOwner.compareAndSet(owner, 0)
    }

    fun busy(): Boolean = activeOwner.get() != 0L
}
