/*
 * Declares a JNA structure whose annotated field order sets its native memory layout when it is
 * passed to or filled by native calls.
 */
package dev.evrelix.desktop.platform.windows

import com.sun.jna.Pointer
import com.sun.jna.Structure
import kotlin.jvm.JvmField

@Structure.FieldOrder("window", "message", "wParam", "lParam", "time", "x", "y", "privateData")
internal class WindowsMessage : Structure() {
    @JvmField var window: Pointer? = null
    @JvmField var message = 0
    @JvmField var wParam = 0L
    @JvmField var lParam = 0L
    @JvmField var time = 0
    @JvmField var x = 0
    @JvmField var y = 0
    @JvmField var privateData = 0
}
