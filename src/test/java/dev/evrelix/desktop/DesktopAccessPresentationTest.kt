/*
 * Tests how desktopAccessPresentation builds its notification section from a DesktopRuntimeStatus
 * and an enabled flag. Every case starts from `ready`, an initialized runtime whose notification
 * access is fresh and NOT_DETERMINED, and changes one field with copy, so each assertion shows
 * what that field alone does. The notification and access helpers reduce the presentation to its
 * notification part, which is null when the section is hidden. The cases cover when the section
 * shows, which action kind and request each access state gets, and how an authorized runtime
 * presents the test notification.
 */
package dev.evrelix.desktop

import dev.evrelix.desktop.DesktopNotificationActionKind.CHECK
import dev.evrelix.desktop.DesktopNotificationActionKind.REQUEST_OR_SETTINGS
import dev.evrelix.desktop.DesktopNotificationActionKind.TEST
import dev.evrelix.desktop.runtime.DesktopNotificationAccessStatus
import dev.evrelix.desktop.runtime.DesktopNotificationAuthorization.AUTHORIZED
import dev.evrelix.desktop.runtime.DesktopNotificationAuthorization.DENIED
import dev.evrelix.desktop.runtime.DesktopNotificationAuthorization.NOT_DETERMINED
import dev.evrelix.desktop.runtime.DesktopNotificationAuthorization.UNKNOWN
import dev.evrelix.desktop.runtime.DesktopNotificationOperation
import dev.evrelix.desktop.runtime.DesktopNotificationQuery
import dev.evrelix.desktop.runtime.DesktopNotificationSettingsRoute
import dev.evrelix.desktop.runtime.DesktopNotificationTestResult
import dev.evrelix.desktop.runtime.DesktopRuntimeStatus
import dev.evrelix.ui.AccessRequestTarget
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class DesktopAccessPresentationTest {
    /**
     * Baseline access: not yet determined and freshly reported. Unchanged, it yields
     * REQUEST_OR_SETTINGS aimed at NOTIFICATIONS.
     */
    private val fresh = DesktopNotificationAccessStatus(authorization = NOT_DETERMINED, fresh = true)
    private val ready = DesktopRuntimeStatus(initialized = true, notificationAccess = fresh)

    /**
     * enabled defaults to true, so unless a test passes false, only the runtime decides whether
     * the section shows.
     */
    private fun notification(runtime: DesktopRuntimeStatus, enabled: Boolean = true) =
        desktopAccessPresentation(runtime, enabled).notification

    /**
     * Replaces only the access status of the ready runtime.
     */
    private fun access(status: DesktopNotificationAccessStatus) = notification(ready.copy(notificationAccess = status))

    @Test
    fun `the notification section shows only for an enabled, initialized runtime that reported access`() {
        // Each null case removes one condition: disabled, not initialized, a failure string set,
        // or no access reported. Only the untouched ready runtime gets a section.
        assertNull(notification(ready, enabled = false))
        assertNull(notification(ready.copy(initialized = false)))
        assertNull(notification(ready.copy(failure = "x")))
        assertNull(notification(ready.copy(notificationAccess = null)))
        assertNotNull(notification(ready))
    }

    @Test
    fun `each access state offers its action kind`() {
        // A request in progress hides both the action and its request, even for DENIED, and shows
        // a notice instead.
        val busy = access(fresh.copy(authorization = DENIED, operation = DesktopNotificationOperation.REQUESTING))!!
        assertEquals(null to null, busy.actionRequest to busy.actionKind)
        assertNotNull(busy.notice)
        // A running refresh also hides the action.
        assertNull(access(fresh.copy(query = DesktopNotificationQuery.REFRESHING))!!.actionKind)
        // Stale, UNKNOWN, or already-prompted access falls back to CHECK rather than offering a
        // request.
        assertEquals(CHECK, access(fresh.copy(fresh = false))!!.actionKind)
        assertEquals(CHECK, access(fresh.copy(authorization = UNKNOWN))!!.actionKind)
        assertEquals(CHECK, access(fresh.copy(permissionPromptAttempted = true))!!.actionKind)
        val request = access(fresh)!!
        assertEquals(REQUEST_OR_SETTINGS to AccessRequestTarget.NOTIFICATIONS, request.actionKind to request.actionRequest?.target)
        assertNull(request.notice)
        val denied = access(fresh.copy(authorization = DENIED))!!
        assertEquals(REQUEST_OR_SETTINGS, denied.actionKind)
        // The settings route feeds into the request, so the generic fallback gives a request that
        // differs from the default denied one. Only the difference is asserted.
        val fallback = access(fresh.copy(authorization = DENIED, settingsRoute = DesktopNotificationSettingsRoute.GENERIC_FALLBACK))!!
        assertNotEquals(denied.actionRequest, fallback.actionRequest)
    }

    @Test
    fun `authorized access offers the test, hides it while pending and shows results and recovery`() {
        val authorized = ready.copy(notificationAccess = fresh.copy(authorization = AUTHORIZED))
        val idle = notification(authorized)!!
        assertEquals(TEST, idle.actionKind)
        assertNull(idle.notice)
        assertNull(idle.recoveryLabel)
        // A pending test hides the action the same way an access request in progress does, and it
        // adds a notice.
        val pending = notification(authorized.copy(notificationTestPending = true))!!
        assertEquals(null to null, pending.actionRequest to pending.actionKind)
        assertNotNull(pending.notice)
        // ACCEPTED and REFUSED results must produce distinct notices.
        val accepted = notification(authorized.copy(notificationTestResult = DesktopNotificationTestResult.ACCEPTED))!!
        val refused = notification(authorized.copy(notificationTestResult = DesktopNotificationTestResult.REFUSED))!!
        assertNotEquals(accepted.notice, refused.notice)
        // The recovery label appears only when notificationRecoveryAvailable is set, and idle
        // authorized access has none.
        assertNotNull(notification(authorized.copy(notificationRecoveryAvailable = true))!!.recoveryLabel)
    }
}
