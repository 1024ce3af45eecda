// Stand-in for a message of the Windows host (user32 MSG).
package dev.evrelix.stubs.windows

import java.util.concurrent.CompletableFuture

/**
 * Stands in for one message of the Windows host's message queues (the MSG it fills). A sent
 * message is handled inside GetMessageW and its result goes back to the sender.
 */
internal class HostMessage(
    val window: Long,
    val message: Int,
    val wParam: Long,
    val lParam: Long,
    val time: Int,
    /** The QS_ kind GetQueueStatus reports for it. */
    val kind: Int,
) {
    /**
     * Not part of a real MSG: it carries a sent message's result back to the sender.
     */
    val result = CompletableFuture<Long>()
}
