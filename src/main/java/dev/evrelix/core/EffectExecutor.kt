package dev.evrelix.core

fun interface EffectExecutor {
    suspend fun execute(effect: EngineEffect)
}
