/*
 * Sets out what each desktop platform backend gives the runtime: a clock, activity source,
 * notifier and storage directory, plus readiness, permission and cleanup checks. Only the core
 * checks are abstract. Optional hooks default to no-ops or null, and the request and refresh calls
 * fall back to the current access status, so a backend overrides only what its platform supports.
 */
package dev.evrelix.desktop.runtime

import dev.evrelix.core.ActivitySource
import dev.evrelix.core.AppState
import dev.evrelix.core.Clock
import dev.evrelix.core.PostOutcome
import dev.evrelix.core.PostRequest
import dev.evrelix.core.TimePoint
import dev.evrelix.desktop.platform.BracketedNotifier
import dev.evrelix.desktop.platform.PostAcceptance
import dev.evrelix.desktop.platform.macos.MacDiagnosticEnd
import dev.evrelix.desktop.storage.AtomicJsonStateStore

import java.nio.file.Path

interface DesktopPlatformAdapter : AutoCloseable {
    val clock: Clock
    val source: ActivitySource
    val notifier: BracketedNotifier
    val storageDirectory: Path

    fun inputAvailable(): Boolean?
    fun observationVerified(): Boolean
    /**
     * Returns null unless overridden, so a backend that does not override it reports no source
     * failure.
     */
    fun sourceFailure(): String? = null
    suspend fun notificationPermission(): Boolean?
    suspend fun sendTestNotification(): DesktopNotificationTestResult? = null
    fun verifyBackupExclusion(store: AtomicJsonStateStore): Boolean?
    fun cleanupComplete(): Boolean
    /**
     * The diagnostic hooks below do nothing unless a backend overrides them.
     */
    fun startDiagnostics(enabledIntent: Boolean) {}
    fun cancelDiagnostics(reason: MacDiagnosticEnd) {}
    fun diagnosticTransition(before: AppState, after: AppState, at: TimePoint) {}
    fun diagnosticPost(
        request: PostRequest,
        outcome: PostOutcome,
        acceptance: PostAcceptance?,
    ) {}
    fun inputAccessStatus(): DesktopInputAccessStatus? = null
    fun setInputAccessGuiEligible(eligible: Boolean) {}
    fun cancelInputAccessPending() {}
    /**
     * By default the arguments are ignored and the current status is returned without prompting.
     */
    suspend fun requestInputAccess(
        automatic: Boolean,
        automaticAllowed: Boolean,
        enabled: Boolean,
        stillEligible: () -> Boolean,
    ): DesktopInputAccessStatus? = inputAccessStatus()
    fun notificationAccessStatus(): DesktopNotificationAccessStatus? = null
    /**
     * By default nothing is queried; the cached status from notificationAccessStatus is returned
     * as is.
     */
    suspend fun refreshNotificationAccess(): DesktopNotificationAccessStatus? =
        notificationAccessStatus()
    suspend fun requestNotificationAccess(
        enabled: Boolean,
        allowed: Boolean,
        stillEligible: () -> Boolean,
    ): DesktopNotificationAccessStatus? = notificationAccessStatus()
    /**
     * By default the provider is dropped, so a backend that does not override this never reads app
     * state.
     */
    fun attachStateProvider(provider: () -> AppState) {}
}
