/*
 * Maps integer stage codes from native callbacks to named failure stages. fromWire scans the
 * entries for a matching wire value and falls back to UNKNOWN for any unlisted code, so 24 or -1
 * decode as UNKNOWN instead of throwing.
 */
package dev.evrelix.desktop.platform.macos

internal enum class MacConsumerFailureStage(val wire: Int) {
    UNKNOWN(0),
    ACCESS_START(1),
    OWNER_ALLOCATION(2),
    MANAGER_CREATE(3),
    ACCESS_BEFORE_OPEN(4),
    MANAGER_OPEN(5),
    MATCH_RESULT(6),
    COPY_ELEMENTS(7),
    SLOT_CAPACITY(8),
    ELEMENT_ARRAY(9),
    ELEMENT_RANGE(10),
    ELEMENT_TYPE(11),
    INITIAL_READ(12),
    INITIAL_VALUE_MISSING(13),
    INITIAL_NON_BINARY(14),
    DEVICE_REMOVED(15),
    VALUE_RESULT(16),
    VALUE_MISSING(17),
    ELEMENT_UNBASELINED(18),
    VALUE_NON_BINARY(19),
    VALUE_TIMESTAMP(20),
    ACCESS_POLL(21),
    BRIDGE_UNAVAILABLE(22),
    START_RETURNED_NULL(23),
    ;

    companion object {
        fun fromWire(wire: Int): MacConsumerFailureStage = entries.firstOrNull { it.wire == wire } ?: UNKNOWN
    }
}
