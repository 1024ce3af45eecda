/*
 * Exposes desktopStorageDirectory as a function object whose result may be null.
 */
package dev.evrelix.desktop.runtime

import java.nio.file.Path

private object DesktopStorageDirectory : () -> Path? {

    override fun invoke(): Path? = desktopStorageDirectory()

}
