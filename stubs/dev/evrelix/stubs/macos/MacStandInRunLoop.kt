/*
 * Tasks posted from any thread run inside run() on whichever thread calls it. The source count
 * only decides whether a run starts at all.
 */
package dev.evrelix.stubs.macos

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Stands in for one thread's CFRunLoop: it runs only while its thread runs it in a mode that has
 * a source, handing each delivered task to that thread, and a stop makes the current or next run
 * return.
 */
internal class MacStandInRunLoop {
    private val tasks = LinkedBlockingQueue<() -> Unit>()
    private val sources = HashMap<Long, Int>()
    @Volatile private var stopped = false

    @Synchronized fun addSource(mode: Long) {
        sources[mode] = (sources[mode] ?: 0) + 1
    }

    @Synchronized fun removeSource(mode: Long) {
        sources[mode] = ((sources[mode] ?: 0) - 1).coerceAtLeast(0)
    }

    @Synchronized private fun hasSource(mode: Long) = (sources[mode] ?: 0) > 0

    fun post(task: () -> Unit) = tasks.put(task)

    fun stop() {
        stopped = true
        tasks.put {}
    }

    /** CFRunLoopRunInMode's answers: 1 finished (no source), 2 stopped, 3 timed out, 4 handled a source. */
    fun run(mode: Long, seconds: Double, returnAfterSourceHandled: Boolean): Int {
        if (!hasSource(mode)) return FINISHED
        val deadline = System.nanoTime() + (seconds * 1e9).toLong()
        while (true) {
            if (stopped) {
                stopped = false
                return STOPPED
            }
            val task = tasks.poll(deadline - System.nanoTime(), TimeUnit.NANOSECONDS) ?: return TIMED_OUT
            task()
            if (returnAfterSourceHandled && !stopped) return HANDLED_SOURCE
        }
    }

    private companion object {
        const val FINISHED = 1
        const val STOPPED = 2
        const val TIMED_OUT = 3
        const val HANDLED_SOURCE = 4
    }
}
