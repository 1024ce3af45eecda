package dev.evrelix.desktop.platform.macos

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Emits one JSON object per line; enum names are lowercased and null fields are written as JSON
 * null, not omitted.
 */
private fun printNotificationTrace(record: MacNotificationTrace) = println(buildJsonObject {
    put("record", "notification_access")
    put("sequence", record.sequence)
    put("stage", record.stage.name.lowercase())
    put("authorization", record.authorization.name.lowercase())
    put("continuous_ms", record.atMs)
    put("returned", record.returned)
    put("error_category", record.errorCategory)
    put("error_domain", record.errorDomain)
    put("error_code", record.errorCode)
    put("error_description", record.errorDescription)
    put("qualification", "unqualified")
})
