/*
 * Native window-class record passed through JNA, laid out field by field like the Win32 extended
 * window-class structure.
 */
package dev.evrelix.desktop.platform.windows

import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.WString
import kotlin.jvm.JvmField

/**
 * JNA lays out memory in this listed order, so it must match the native record.
 */
@Structure.FieldOrder(
    "size",
    "style",
    "procedure",
    "classExtra",
    "windowExtra",
    "instance",
    "icon",
    "cursor",
    "background",
    "menuName",
    "className",
    "smallIcon",
)
internal class WindowClass : Structure() {
    @JvmField var size = 0
    @JvmField var style = 0
    /**
     * JNA passes this callback to native code as a function pointer.
     */
    @JvmField var procedure: WindowProcedure? = null
    @JvmField var classExtra = 0
    @JvmField var windowExtra = 0
    @JvmField var instance: Pointer? = null
    @JvmField var icon: Pointer? = null
    @JvmField var cursor: Pointer? = null
    @JvmField var background: Pointer? = null
    @JvmField var menuName: WString? = null
    @JvmField var className: WString? = null
    @JvmField var smallIcon: Pointer? = null
}
