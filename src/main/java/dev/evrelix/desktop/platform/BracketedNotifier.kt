/*
 * Extends Notifier with a per-request PostAcceptance lookup that may return null.
 */
package dev.evrelix.desktop.platform

import dev.evrelix.core.Notifier
import dev.evrelix.core.PostRequest

interface BracketedNotifier : Notifier {
    fun acceptance(request: PostRequest): PostAcceptance?
}
