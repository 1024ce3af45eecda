package dev.evrelix.core

enum class UnavailableReason { OBSERVATION_LOST, NOTIFICATION_UNCERTAIN, INCOMPLETE_INPUT }
