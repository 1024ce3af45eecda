/*
 * Checks a snapshot of secure input, consumer source and HID counters, returning the first failure
 * reason or null when all checks pass.
 */
package dev.evrelix.desktop.platform.macos

import dev.evrelix.core.TimePoint

internal data class MacInputWitness(
    val secure: MacSecureInputSample?,
    val consumerRegistered: Boolean,
    val consumerElementCount: Int,
    val consumerHeldCount: Int,
    val hidCounters: Map<Int, Long>,
) {
    fun failure(now: TimePoint, generation: Long): String? {
        val sample = secure ?: return "secure_input_sample_missing"
        if (sample.generation != generation) return "secure_input_generation"
        // The sample must not be in the future, must span at most 4 ms and have begun within 250
        // ms of now; e.g. before 100, after 103, now 300 passes.
        val sampled = sample.beforeMs >= 0 &&
            sample.afterMs >= sample.beforeMs &&
            sample.afterMs <= now.monotonicMs &&
            sample.afterMs - sample.beforeMs <= 4 &&
            now.monotonicMs - sample.beforeMs <= 250
        if (!sampled) return "secure_input_sample_stale"
        if (sample.state == 1) return "secure_input_enabled"
        // State 0 means off; any value other than 0 or 1 is an error.
        if (sample.state != 0) return "secure_input_sample_error"
        val consumer = consumerRegistered &&
            consumerElementCount > 0 &&
            consumerHeldCount >= 0
        if (!consumer) return "consumer_source_unready"
        // Every counter must fit in an unsigned 32-bit value.
        val hidComplete = hidCounters.keys == setOf(10, 11, 12) &&
            hidCounters.values.all { it in 0L until 4_294_967_296L }
        return if (hidComplete) null else "hid_counter_witness_missing"
    }
}
