/*
 * Desktop platforms the runtime tells apart; unmatched systems become UNSUPPORTED.
 */
package dev.evrelix.desktop.runtime

enum class DesktopPlatform { MACOS, WINDOWS_X64, UNSUPPORTED }
