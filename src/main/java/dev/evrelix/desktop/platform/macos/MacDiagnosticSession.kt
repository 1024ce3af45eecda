/*
 * Streams diagnostic records as UTF-8 lines through a bounded queue that a daemon writer thread,
 * started at construction, drains to the output. emit checks the deadline, throttles samples and
 * enforces row and byte limits under one lock. Once any end reason is set, emit drops everything.
 * finish stores one cleanup record, which the writer prints after the queue runs empty, and
 * awaitWriter waits briefly for the writer to stop.
 */
package dev.evrelix.desktop.platform.macos

import java.io.IOException
import java.io.OutputStream
import java.io.PrintStream
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * Throttles samples, bounds rows and bytes, and writes encoded records from a daemon writer
 * thread; the cleanup record is written last.
 */
internal class MacDiagnosticSession(
    val scenario: MacDiagnosticScenario,
    private val nowMs: () -> Long,
    private val output: OutputStream = System.out,
    private val limits: MacDiagnosticLimits = MacDiagnosticLimits(),
) {
    /**
     * Set only in the writer's finally block, after any cleanup line has been written.
     */
    @Volatile
    var writerStopped = false
        private set

    private val started = nowMs()
    private val queue = ArrayBlockingQueue<ByteArray>(limits.queue)
    private val ending = AtomicReference<MacDiagnosticEnd?>()
    private val terminal = AtomicReference<MacDiagnosticRecord.Cleanup?>()
    private val lock = Any()
    private var rows = 0
    private var bytes = 0L
    private var lastSampleMs: Long? = null
    /**
     * The writer starts while the object is still being constructed, so the fields above it must
     * already be initialized.
     */
    private val writer = Thread(::writeLoop, "eye-break-diagnostic-output").apply {
        isDaemon = true
        start()
    }

    fun active(): Boolean {
        val now = nowMs()
        val scenarioLimit = if (scenario == MacDiagnosticScenario.SECURE) 120_000L else 3_600_000L
        // The deadline is the smaller of the configured and scenario limits; for example, SECURE
        // with durationMs 600000 ends at 120000. A clock reading earlier than the start also ends
        // the session.
        if (now < started || now - started >= minOf(limits.durationMs, scenarioLimit)) {
            requestEnd(MacDiagnosticEnd.DEADLINE)
        }
        return ending.get() == null
    }

    fun endReason(): MacDiagnosticEnd? = ending.get()

    fun requestEnd(reason: MacDiagnosticEnd) {
        // The first reason wins; later calls change nothing.
        ending.compareAndSet(null, reason)
    }

    fun emit(record: MacDiagnosticRecord) {
        if (!active()) return
        if (record is MacDiagnosticRecord.Sample) {
            val passed = synchronized(lock) {
                val previous = lastSampleMs
                val interval = if (scenario == MacDiagnosticScenario.SECURE) 50L else 1_000L
                // Throttling uses the record's own atMs. With ORDINARY and a previous sample at
                // 1000, a sample at 1800 is dropped and one at 2000 passes.
                if (previous != null && record.atMs - previous < interval) {
                    false
                } else {
                    lastSampleMs = record.atMs
                    true
                }
            }
            if (!passed) return
        }
        val encoded = (record.encode(scenario) + "\n").toByteArray(Charsets.UTF_8)
        synchronized(lock) {
            // Checked again under the lock because another thread may have ended the session since
            // active().
            if (ending.get() != null) return
            // One row and 512 bytes below the limits stay unused by ordinary records. Hitting a
            // limit, or a full queue, drops this record and ends the session.
            if (rows >= limits.rows - 1 || bytes + encoded.size > limits.bytes - 512 ||
                !queue.offer(encoded)
            ) {
                requestEnd(MacDiagnosticEnd.SATURATION)
                return
            }
            rows++
            bytes += encoded.size
        }
    }

    fun finish(reason: MacDiagnosticEnd, cleanup: MacDiagnosticCleanup) {
        requestEnd(reason)
        synchronized(lock) {
            val now = nowMs()
            // This cannot be null, because requestEnd has just run.
            val ended = requireNotNull(ending.get())
            // Only the first finish is stored, with rows and bytes counted at that moment.
            terminal.compareAndSet(
                null,
                MacDiagnosticRecord.Cleanup(
                    atMs = now,
                    reason = ended,
                    cleanup = cleanup,
                    rows = rows,
                    bytes = bytes
                )
            )
        }
    }

    fun awaitWriter(timeoutMs: Long = 250L): Boolean {
        // The wait is clamped to between 1 and 500 ms.
        writer.join(timeoutMs.coerceIn(1L, 500L))
        return writerStopped
    }

    private fun writeLoop() {
        try {
            while (true) {
                val next = queue.poll(50, TimeUnit.MILLISECONDS)
                if (next != null) {
                    output.write(next)
                    output.flush()
                } else {
                    // Cleanup is written only when a poll finds the queue empty, so queued records
                    // come before it. The loop exits only here or through an exception.
                    terminal.get()?.let { cleanup ->
                        output.write((cleanup.encode(scenario) + "\n").toByteArray(Charsets.UTF_8))
                        output.flush()
                        return
                    }
                }
                // PrintStream hides write errors, so checkError is used to surface them.
                if ((output as? PrintStream)?.checkError() == true) {
                    throw IOException()
                }
            }
        } catch (e: Exception) {
            requestEnd(MacDiagnosticEnd.IO_FAILURE)
            System.err.println("evrelix_diagnostics_incomplete=io_failure")
        } finally {
            // Any unwritten records are discarded.
            queue.clear()
            writerStopped = true
        }
    }
}
