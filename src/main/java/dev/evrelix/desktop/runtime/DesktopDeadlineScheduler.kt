/*
 * Keeps the engine's pending deadlines keyed by post token: the owner schedules and cancels them,
 * and each poll removes and returns the ones that have come due.
 */
package dev.evrelix.desktop.runtime

import dev.evrelix.core.PostToken
import dev.evrelix.core.TimePoint

/**
 * Engine deadlines waiting on the owner thread; the owner hands each due one back to the engine as
 * input. A deadline from another clock epoch is due at once, since its time cannot be compared.
 */
internal class DesktopDeadlineScheduler {
    private val pending = LinkedHashMap<PostToken, TimePoint>()

    fun schedule(token: PostToken, at: TimePoint) {
        // Scheduling a token again replaces its earlier time.
        pending[token] = at
    }

    fun cancel(token: PostToken) {
        pending.remove(token)
    }

    fun due(now: TimePoint): List<PostToken> {
        // Due means a different epoch, or a time at or before now. With now at epoch e and 1000
        // ms, a deadline at e and 1000 ms fires, while one at e and 1001 ms waits.
        val due = pending.filterValues { it.epoch != now.epoch || it.monotonicMs <= now.monotonicMs }.keys.toList()
        due.forEach(pending::remove)
        return due
    }
}
