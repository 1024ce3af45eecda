package dev.evrelix.stubs.macos

/**
 * Stands in for the macOS event system's record of hardware input, which Core Graphics reads
 * through CGEventSourceCounterForEventType and CGEventSourceSecondsSinceLastEventType: a count
 * per event type (unsigned 32-bit, wrapping) and the uptime of the latest event of each type.
 */
internal class MacStandInInput(private val host: MacStandInHost) {
    private val counts = HashMap<Int, Long>()
    private val latestNs = HashMap<Int, Long>()

    /** Posts one event of each of [types] at the current uptime, in the order given. */
    @Synchronized
    fun post(vararg types: Int) {
        val at = host.uptimeNs()
        for (type in types) {
            counts[type] = ((counts[type] ?: 0L) + 1L) and UINT32_MASK
            latestNs[type] = at
        }
    }

    // The C function returns a uint32_t; the JNA binding reads it as Int, so large counts come out negative.
    @Synchronized
    fun counter(type: Int): Int = (counts[type] ?: 0L).toInt()

    // A type never seen counts from boot, so its age is the whole uptime.
    @Synchronized
    fun secondsSinceLast(type: Int): Double = (host.uptimeNs() - (latestNs[type] ?: 0L)) / 1e9

    companion object {
        // CGEventType codes.
        const val LEFT_MOUSE_DOWN = 1
        const val LEFT_MOUSE_UP = 2
        const val MOUSE_MOVED = 5
        const val KEY_DOWN = 10
        const val KEY_UP = 11
        private const val UINT32_MASK = 0xffff_ffffL
    }
}
