/*
 * Answers whether startup should keep waiting on pending work; once it answers no, it never waits
 * again.
 */
package dev.evrelix.desktop.platform.macos

internal class MacInputStartupGate(
    private val startedMs: Long,
) {
    private var settled = false

    fun shouldWait(
        nowMs: Long,
        securePending: Boolean,
        consumerPending: Boolean,
        lifecyclePending: Boolean,
    ): Boolean {
        if (settled) return false
        // A clock reading before startedMs counts like a timeout: null elapsed settles the gate.
        val elapsed = nowMs.takeIf { it >= startedMs }?.minus(startedMs)
        if (elapsed == null || elapsed > 2_000L) {
            settled = true
            return false
        }
        if (!securePending && !consumerPending && !lifecyclePending) {
            settled = true
            return false
        }
        return true
    }
}
