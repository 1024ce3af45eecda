/*
 * Lists two band kinds: LIFECYCLE and INPUT_CLOCK.
 */
package dev.evrelix.desktop.platform

enum class DesktopBandKind { LIFECYCLE, INPUT_CLOCK }
