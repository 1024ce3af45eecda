/*
 * Result of a diagnostic access check, including an unknown state.
 */
package dev.evrelix.desktop.platform.macos

enum class MacDiagnosticAccess { GRANTED, DENIED, UNKNOWN }
