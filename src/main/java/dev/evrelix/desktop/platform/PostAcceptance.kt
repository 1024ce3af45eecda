/*
 * Pairs an earliest and a latest time point.
 */
package dev.evrelix.desktop.platform

import dev.evrelix.core.TimePoint

data class PostAcceptance(val earliest: TimePoint, val latest: TimePoint)
