package dev.evrelix.core

fun interface Clock {
    fun now(): TimePoint
}
