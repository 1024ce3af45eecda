package dev.evrelix.core

enum class NotificationKind { REMINDER, REST_FINISHED }
