/*
 * Outcomes of diagnostic cleanup, including an incomplete one.
 */
package dev.evrelix.desktop.platform.macos

enum class MacDiagnosticCleanup { OWNER_STOPPED, OWNER_RETAINED_FOR_PRODUCTION, INCOMPLETE }
