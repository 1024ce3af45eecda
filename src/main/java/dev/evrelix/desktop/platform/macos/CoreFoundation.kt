package dev.evrelix.desktop.platform.macos

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer

/** Core Foundation run loop and Mach port bindings loaded through JNA. */
internal interface CoreFoundation : Library {
    /**
     * CFIndex maps to a 64-bit Long on current macOS.
     */
    fun CFMachPortCreateRunLoopSource(allocator: Pointer?, port: Pointer, order: Long): Pointer?
    fun CFRunLoopGetCurrent(): Pointer
    fun CFRunLoopAddSource(loop: Pointer, source: Pointer, mode: Pointer)
    fun CFRunLoopRemoveSource(loop: Pointer, source: Pointer, mode: Pointer)
    /**
     * Byte carries the C Boolean; nonzero returns after one handled source.
     */
    fun CFRunLoopRunInMode(mode: Pointer, seconds: Double, returnAfterSourceHandled: Byte): Int
    fun CFRunLoopStop(loop: Pointer)
    fun CFMachPortInvalidate(port: Pointer)
    fun CFRelease(reference: Pointer)

    companion object {
        const val PATH = "/System/Library/Frameworks/CoreFoundation.framework/CoreFoundation"
        fun load(): CoreFoundation = Native.load(PATH, CoreFoundation::class.java)
        // Dereferences the exported symbol, because its address holds the CFStringRef mode, not
        // the mode itself.
        fun defaultMode(): Pointer = NativeLibrary.getInstance(PATH)
            .getGlobalVariableAddress("kCFRunLoopDefaultMode")
            .getPointer(0)
    }
}
