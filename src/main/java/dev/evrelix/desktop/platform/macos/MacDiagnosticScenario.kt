/*
 * Scenario choice; the session shortens its deadline and sample interval only for SECURE.
 */
package dev.evrelix.desktop.platform.macos

enum class MacDiagnosticScenario {
    BASELINE,
    ORDINARY,
    CONSUMER,
    SECURE,
    SLEEP,
    CYCLE
}
