/*
 * Sorts free-form failure reason strings into fixed categories by prefix, substring or exact
 * match. The first matching branch wins, so "consumer_overflow" becomes CONSUMER_COVERAGE, not
 * QUEUE_OVERFLOW, and "secure_input_lag" becomes SECURE_INPUT. Any unmatched reason, including an
 * empty one, falls to OTHER_KNOWN_SOURCE_FAILURE.
 */
package dev.evrelix.desktop.platform.macos

/**
 * Maps free-form source failure reasons onto a fixed set of categories.
 */
internal enum class MacDiagnosticLoss {
    ACCESS_OR_REGISTRATION,
    SECURE_INPUT,
    COUNTER_MISMATCH,
    TAP_DISABLED,
    CONSUMER_COVERAGE,
    CLOCK_OR_HEARTBEAT,
    QUEUE_OVERFLOW,
    INPUT_NORMALIZATION,
    OTHER_KNOWN_SOURCE_FAILURE;

    companion object {
        fun from(reason: String): MacDiagnosticLoss = when {
            reason.startsWith("secure_input_") -> SECURE_INPUT
            reason.startsWith("consumer_") -> CONSUMER_COVERAGE
            "counter_" in reason -> COUNTER_MISMATCH
            // These are exact matches, so "tap_disabled_x" falls through to the later checks.
            reason == "tap_disabled" || reason == "native_callback_failed" -> TAP_DISABLED
            "overflow" in reason || "capacity" in reason -> QUEUE_OVERFLOW
            "clock" in reason || "heartbeat" in reason || "lag" in reason -> CLOCK_OR_HEARTBEAT
            reason == "native_source_unhealthy" -> ACCESS_OR_REGISTRATION
            "normalization" in reason -> INPUT_NORMALIZATION
            else -> OTHER_KNOWN_SOURCE_FAILURE
        }
    }
}
