/*
 * Keeps only the first failure for the newest generation, with all methods synchronized. reset
 * advances only to a strictly larger generation and then clears the stored failure. accept stores
 * and returns a decoded failure only if its generation matches, nothing is stored yet and its time
 * isn't negative; otherwise it returns null. For example, after reset(3), accept with generation 2
 * returns null.
 */
package dev.evrelix.desktop.platform.macos

internal class MacConsumerFailureLatch {
    private var generation = 0L
    private var failure: MacConsumerFailure? = null

    @Synchronized
    fun reset(generation: Long) {
        if (generation > this.generation) {
            this.generation = generation
            failure = null
        }
    }

    @Synchronized
    fun accept(
        stage: Int,
        category: Int,
        continuousMs: Long,
        generation: Long,
    ): MacConsumerFailure? {
        if (generation != this.generation || failure != null || continuousMs < 0) return null
        return MacConsumerFailure(
            stage = MacConsumerFailureStage.fromWire(stage),
            category = MacConsumerIoCategory.fromWire(category),
            continuousMs = continuousMs,
            generation = generation,
        ).also { failure = it }
    }

    @Synchronized fun snapshot(): MacConsumerFailure? = failure
}
