package dev.evrelix.stubs.macos

import com.sun.jna.Pointer
import dev.evrelix.desktop.platform.macos.CoreFoundation
import java.util.concurrent.ConcurrentHashMap

/**
 * Stands in for the Core Foundation framework (CoreFoundation) over [host]: a run loop per thread,
 * run-loop sources made from the event taps' Mach ports, adding and removing them in a mode,
 * running and stopping a loop, invalidating a port and releasing what was created. The mode
 * kCFRunLoopDefaultMode is [MacStandInHost.runLoopMode].
 */
internal class MacStandInCoreFoundation(private val host: MacStandInHost) : CoreFoundation {
    private val loops = ConcurrentHashMap<Long, MacStandInRunLoop>()
    private val current = ThreadLocal<Pointer>()
    private val sources = ConcurrentHashMap<Long, Pointer>()

    override fun CFRunLoopGetCurrent(): Pointer = current.get() ?: host.handle().also {
        loops[Pointer.nativeValue(it)] = MacStandInRunLoop()
        current.set(it)
    }

    // A source is the tap's port seen from the run loop; a port that is no tap has none.
    override fun CFMachPortCreateRunLoopSource(allocator: Pointer?, port: Pointer, order: Long): Pointer? =
        host.input.tap(port)?.let { host.handle().also { source -> sources[Pointer.nativeValue(source)] = port } }

    override fun CFRunLoopAddSource(loop: Pointer, source: Pointer, mode: Pointer) {
        tapOf(source)?.attach(loopOf(loop), Pointer.nativeValue(mode))
    }

    override fun CFRunLoopRemoveSource(loop: Pointer, source: Pointer, mode: Pointer) {
        tapOf(source)?.detach(loopOf(loop), Pointer.nativeValue(mode))
    }

    override fun CFRunLoopRunInMode(mode: Pointer, seconds: Double, returnAfterSourceHandled: Byte): Int =
        loopOf(CFRunLoopGetCurrent()).run(Pointer.nativeValue(mode), seconds, returnAfterSourceHandled != 0.toByte())

    override fun CFRunLoopStop(loop: Pointer) = loopOf(loop).stop()

    override fun CFMachPortInvalidate(port: Pointer) {
        host.input.tap(port)?.valid = false
    }

    /**
     * CFRelease here frees at once: a source is forgotten and anything else goes to releaseTap,
     * whereas Core Foundation decrements a retain count and frees only at zero.
     */
    override fun CFRelease(reference: Pointer) {
        if (sources.remove(Pointer.nativeValue(reference)) == null) host.input.releaseTap(reference)
    }

    private fun loopOf(loop: Pointer) = requireNotNull(loops[Pointer.nativeValue(loop)]) { "no such run loop" }
    private fun tapOf(source: Pointer) = sources[Pointer.nativeValue(source)]?.let(host.input::tap)
}
