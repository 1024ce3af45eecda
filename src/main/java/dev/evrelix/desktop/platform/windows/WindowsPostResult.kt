package dev.evrelix.desktop.platform.windows

import dev.evrelix.desktop.platform.PostAcceptance

/**
 * accepted may be null as well as true or false. acceptance defaults to null.
 */
data class WindowsPostResult(val accepted: Boolean?, val acceptance: PostAcceptance? = null)
