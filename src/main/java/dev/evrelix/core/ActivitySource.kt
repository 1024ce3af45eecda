package dev.evrelix.core

/**
 * Reports what the person did since the last poll, with evidence of how far the report is
 * complete.
 */
interface ActivitySource {
    fun setEnabled(enabled: Boolean)
    fun poll(processedAt: TimePoint): ReducerInput
}
