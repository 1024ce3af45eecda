package dev.evrelix.core

/** Names one reminder attempt of one cycle; its window deadline carries the same token. */
data class PostToken(val cycle: Long, val attempt: Long)
