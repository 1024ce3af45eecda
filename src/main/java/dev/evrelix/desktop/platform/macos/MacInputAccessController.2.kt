package dev.evrelix.desktop.platform.macos

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Writes one JSON object per stdout line, with enum values as lowercased names.
 */
internal fun printInputAccessTrace(record: MacInputAccessTrace) {
    val line = buildJsonObject {
        put("record", "input_access_request")
        put("attempt", record.attempt)
        put("origin", record.origin.name.lowercase())
        put("action", record.action.name.lowercase())
        put("stage", record.stage.name.lowercase())
        put("cg", record.cg.name.lowercase())
        put("hid", record.hid.name.lowercase())
        // Absent values become JSON null, so every line has the same keys.
        put("returned", record.returned?.let(::JsonPrimitive) ?: JsonNull)
        put("continuous_ms", record.atMs?.let(::JsonPrimitive) ?: JsonNull)
        put("qualification", "unqualified")
    }.toString()
    println(line)
}
