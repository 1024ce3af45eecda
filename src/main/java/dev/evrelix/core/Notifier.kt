package dev.evrelix.core

interface Notifier {
    suspend fun post(request: PostRequest): PostOutcome
    suspend fun cancel(effectId: String, notificationId: String)
}
