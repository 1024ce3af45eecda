package dev.evrelix.core

sealed interface DecodeResult {
    data class Decoded(val value: StoredSnapshot) : DecodeResult

    /** Written by a newer schema than this build reads. */
    data object Unsupported : DecodeResult
    data object Corrupt : DecodeResult
}
