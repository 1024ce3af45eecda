package dev.evrelix.core

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/** The saved state as one JSON object: {"schema": 1, "snapshot": {...}}. */
object StateCodec {
    const val SCHEMA = 1L
    private val json = Json { encodeDefaults = true }

    fun encode(snapshot: StoredSnapshot): String = JsonObject(
        mapOf(
            "schema" to json.encodeToJsonElement(SCHEMA),
            "snapshot" to json.encodeToJsonElement(snapshot),
        ),
    ).toString()

    fun decodeRecoverable(text: String): DecodeResult = try {
        val root = json.parseToJsonElement(text).jsonObject
        val schema = root["schema"]?.jsonPrimitive?.longOrNull
        when {
            schema == null || schema < SCHEMA -> DecodeResult.Corrupt
            schema > SCHEMA -> DecodeResult.Unsupported
            else -> DecodeResult.Decoded(json.decodeFromJsonElement<StoredSnapshot>(root.getValue("snapshot")))
        }
    } catch (_: SerializationException) {
        DecodeResult.Corrupt
    } catch (_: IllegalArgumentException) {
        DecodeResult.Corrupt
    } catch (_: NoSuchElementException) {
        DecodeResult.Corrupt
    }
}
