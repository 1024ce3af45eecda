/*
 * Holds an immutable snapshot of desktop runtime permissions, verification flags, notification
 * test progress and failure texts.
 */
package dev.evrelix.desktop.runtime

/**
 * Nullable Booleans keep null as unknown, apart from false; defaults give an uninitialized state
 * with both warnings on.
 */
data class DesktopRuntimeStatus(
    val initialized: Boolean = false,
    val inputPermission: Boolean? = null,
    val observationVerified: Boolean = false,
    val notificationPermission: Boolean? = null,
    val backupExclusionVerified: Boolean? = null,
    val failure: String? = null,
    val inputAccess: DesktopInputAccessStatus? = null,
    val notificationAccess: DesktopNotificationAccessStatus? = null,
    val notificationRecoveryAvailable: Boolean = false,
    val notificationTestPending: Boolean = false,
    val notificationTestResult: DesktopNotificationTestResult? = null,
    val warnBeforeDisable: Boolean = true,
    val warnBeforePause: Boolean = true,
    val sourceFailure: String? = null,
)
