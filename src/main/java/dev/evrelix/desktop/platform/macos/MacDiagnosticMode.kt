/*
 * Declares the two diagnostic modes; no behavior is attached to either here.
 */
package dev.evrelix.desktop.platform.macos

internal enum class MacDiagnosticMode {
    PRODUCTION_UNQUALIFIED,
    RAW_ONLY
}
