package dev.evrelix.core

sealed interface PostOutcome {
    data class Posted(val at: TimePoint) : PostOutcome
    data object NotPostedConfirmed : PostOutcome

    /** The notification may or may not be showing. */
    data object Uncertain : PostOutcome
}
