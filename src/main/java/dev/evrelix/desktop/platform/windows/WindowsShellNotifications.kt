/*
 * Hosts a hidden window on a daemon thread and makes every shell notification call there. post and
 * cancel queue a closure, wake the window with a private message, and wait up to three seconds for
 * its result. The window procedure drains the queue on that thread, so iconAdded is only read and
 * written there. post adds and versions the icon on first use, then times the show call into a
 * PostAcceptance. close posts a close message, and the thread's finally block removes the icon,
 * destroys the window and unregisters the class, recording any failure for cleanupComplete.
 */
package dev.evrelix.desktop.platform.windows

import com.sun.jna.Pointer
import com.sun.jna.WString
import dev.evrelix.core.Clock
import dev.evrelix.desktop.platform.PostAcceptance
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

internal class WindowsShellNotifications(
    private val user: WindowsUser32 = WindowsUser32.load(),
    private val kernel: WindowsKernel32 = WindowsKernel32.load(),
    private val shell: WindowsShell32 = WindowsShell32.load(),
    private val clock: Clock = WindowsClock(kernel),
) : WindowsNotificationTransport {
    /**
     * Opened on success or in the finally block, so waiters are released even if setup fails.
     */
    private val ready = CountDownLatch(1)
    private val commands = ConcurrentLinkedQueue<() -> Unit>()
    private @Volatile var window: Pointer? = null
    private @Volatile var closed = false
    private @Volatile var nativeCleanupSucceeded = true
    private var iconAdded = false
    private val procedure = WindowProcedure { handle, message, wParam, lParam ->
        when (message) {
            // WM_APP + 1: run the queued commands on the window thread
            0x8001 -> { while (true) commands.poll()?.invoke() ?: break; 0L }
            // WM_CLOSE
            16 -> { user.PostQuitMessage(0); 0L }
            else -> user.DefWindowProcW(handle, message, wParam, lParam)
        }
    }
    /**
     * Starts during construction, so procedure must already be initialized above this line.
     */
    private val thread = Thread(::runWindow, "eye-break-windows-notifications").apply { isDaemon = true; start() }

    override fun post(title: String, body: String): WindowsPostResult {
        var acceptance: PostAcceptance? = null
        val accepted = execute { handle ->
            if (!iconAdded) {
                val icon = user.LoadIconW(null, Pointer.createConstant(32512))
                    ?: return@execute false
                WindowsNotificationData.create(handle, 0x2 or 0x4, icon = icon).use {
                    iconAdded = shell.Shell_NotifyIconW(0, it) != 0
                }
                if (!iconAdded) return@execute false
                WindowsNotificationData.create(handle, 0).use {
                    // uVersion = NOTIFYICON_VERSION_4, applied with NIM_SETVERSION
                    it.setInt(816L, 4)
                    if (shell.Shell_NotifyIconW(4, it) == 0) {
                        // Undoing the add lets the next post retry from scratch; a failed removal
                        // is recorded.
                        if (shell.Shell_NotifyIconW(2, it) == 0) nativeCleanupSucceeded = false
                        iconAdded = false
                        return@execute false
                    }
                }
            }
            WindowsNotificationData.create(handle, 0x10, title, body).use {
                // Two clock readings bracket the show call, bounding when it was accepted.
                val before = clock.now()
                val result = shell.Shell_NotifyIconW(1, it) != 0
                acceptance = PostAcceptance(before, clock.now())
                result
            }
        }
        return WindowsPostResult(accepted, if (accepted == true) acceptance else null)
    }

    override fun cancel(): Boolean? = execute { handle ->
        if (!iconAdded) return@execute true
        WindowsNotificationData.create(handle, 0x10).use { shell.Shell_NotifyIconW(1, it) != 0 }
    }

    private fun execute(action: (Pointer) -> Boolean): Boolean? {
        // Null means the outcome is unknown: closed, not ready within three seconds, the post
        // failed, the action threw, or no reply came in time; false means there is no window.
        if (closed || !ready.await(3, TimeUnit.SECONDS)) return null
        val handle = window ?: return false
        val result = java.util.concurrent.CompletableFuture<Boolean?>()
        commands += {
            try {
                result.complete(action(handle))
            } catch (_: Exception) {
                result.complete(null)
            }
        }
        if (user.PostMessageW(handle, 0x8001, 0L, 0L) == 0) return null
        return try {
            result.get(3, TimeUnit.SECONDS)
        } catch (_: Exception) {
            null
        }
    }

    private fun runWindow() {
        val instance = kernel.GetModuleHandleW(null)
        // A random class name keeps each instance's registration distinct within the process.
        val className = WString("EvreLixNotifications-${UUID.randomUUID()}")
        val windowClass = WindowClass().apply {
            size = size()
            procedure = this@WindowsShellNotifications.procedure
            this.instance = instance
            this.className = className
        }
        var registered = false
        try {
            registered = user.RegisterClassExW(windowClass) != 0.toShort()
            if (!registered) return
            window = user.CreateWindowExW(0x08000080, className, WString("EvreLix notifications"), 0, 0, 0, 0, 0, null, null, instance, null) ?: return
            ready.countDown()
            val message = WindowsMessage()
            // close sets closed and posts the close message, whose PostQuitMessage makes
            // GetMessageW return zero.
            while (!closed && user.GetMessageW(message, null, 0, 0) > 0) {
                user.TranslateMessage(message)
                user.DispatchMessageW(message)
            }
        } finally {
            ready.countDown()
            window?.let { handle ->
                if (iconAdded) WindowsNotificationData.create(handle, 0).use {
                    if (shell.Shell_NotifyIconW(2, it) == 0) nativeCleanupSucceeded = false
                }
                // window is cleared only when destruction succeeds, which cleanupComplete
                // requires.
                if (user.DestroyWindow(handle) != 0) window = null else nativeCleanupSucceeded = false
            }
            commands.clear()
            if (registered && user.UnregisterClassW(className, instance) == 0) nativeCleanupSucceeded = false
        }
    }

    override fun cleanupComplete(): Boolean = !thread.isAlive && window == null && nativeCleanupSucceeded
    // 16 is WM_CLOSE
    @Throws(InterruptedException::class)
    override fun close() { closed = true; window?.let { user.PostMessageW(it, 16, 0L, 0L) }; thread.join(1_000) }
}
