package dev.evrelix.desktop.platform.macos

/**
 * The I/O error category of a consumer failure. Wire values must match the native side's integers.
 */
internal enum class MacConsumerIoCategory(val wire: Int) {
    UNKNOWN(0),
    NONE(1),
    NOT_PERMITTED(2),
    NOT_FOUND(3),
    EXCLUSIVE_ACCESS(4),
    NO_DEVICE(5),
    TIMEOUT(6),
    OTHER(7),
    ;

    companion object {
        /**
         * Unrecognised integers map to UNKNOWN instead of throwing.
         */
        fun fromWire(wire: Int): MacConsumerIoCategory = entries.firstOrNull { it.wire == wire } ?: UNKNOWN
    }
}
