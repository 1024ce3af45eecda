package dev.evrelix.core

enum class SourceHealth { HEALTHY, AMBIGUOUS }
