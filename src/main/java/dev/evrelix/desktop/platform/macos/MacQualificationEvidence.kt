/*
 * Outcome of one qualification check: absent, refused, or accepted.
 */
package dev.evrelix.desktop.platform.macos

internal enum class MacQualificationEvidence { MISSING, REJECTED, ACCEPTED }
