package dev.evrelix.desktop.platform

import dev.evrelix.core.ActivitySource

/**
 * An activity source that also exposes its pending boundary and uncertainty.
 */
interface DesktopCandidateSource : ActivitySource {
    fun boundaryState(): DesktopBoundaryState
}
