// Stand-in for a thread's message queue of the Windows host (user32).
package dev.evrelix.stubs.windows

/**
 * Stands in for the message queue the Windows host keeps for each thread that creates windows:
 * sent and posted messages, the quit flag, the thread's timers and what GetMessageTime and
 * GetQueueStatus report. The host guards every field with its lock.
 */
internal class HostMessageQueue(val thread: Thread) {
    val sent = ArrayDeque<HostMessage>()
    val posted = ArrayDeque<HostMessage>()
    /**
     * Keyed by window handle and timer id, and kept in the order the timers were first set.
     */
    val timers = LinkedHashMap<Pair<Long, Long>, Timer>()
    var quit: Int? = null
    var lastTime = 0
    /** QS_ kinds added since the last GetQueueStatus or GetMessageW. */
    var added = 0
    /** True while the thread waits inside GetMessageW, where a suspend may stop it. */
    var waiting = false
    /** The raw input record of the message being handled, freed at the next GetMessageW. */
    var rawHandle: Long? = null

    class Timer(val window: Long, val id: Long, val intervalMs: Long, var dueTick: Long)
}
