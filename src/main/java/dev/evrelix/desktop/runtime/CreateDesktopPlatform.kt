/*
 * Exposes createDesktopPlatform as a function object whose result may be null.
 */
package dev.evrelix.desktop.runtime

private object CreateDesktopPlatform : () -> DesktopPlatformAdapter? {

    override fun invoke(): DesktopPlatformAdapter? = createDesktopPlatform()

}
