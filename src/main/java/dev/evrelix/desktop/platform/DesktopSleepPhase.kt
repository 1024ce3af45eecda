/*
 * Five sleep states, with pending steps between awake and asleep and a separate lost state.
 */
package dev.evrelix.desktop.platform

enum class DesktopSleepPhase { AWAKE, SLEEP_PENDING, ASLEEP, RESUME_PENDING, LOST }
