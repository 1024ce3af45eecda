/*
 * Marks a subtype of DesktopCandidateSource and adds no members of its own.
 */
package dev.evrelix.desktop.platform

interface DesktopAutoRecoveringCandidateSource : DesktopCandidateSource
