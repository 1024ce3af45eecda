/*
 * Permission state with an UNAVAILABLE case beside unknown, granted and denied.
 */
package dev.evrelix.desktop.runtime

enum class DesktopPermissionState { UNKNOWN, GRANTED, DENIED, UNAVAILABLE }
