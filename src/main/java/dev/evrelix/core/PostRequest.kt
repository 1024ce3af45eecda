package dev.evrelix.core

data class PostRequest(
    val effectId: String,
    val notificationId: String,
    val token: PostToken,
    val kind: NotificationKind,
    val exerciseId: String? = null,
)
