package dev.evrelix.core

enum class SourceKind { INPUT, LIFECYCLE }
