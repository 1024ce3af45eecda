/*
 * Immutable trace entry pairing a sequence number and stage with authorization, optional
 * timestamp, and error details.
 */
package dev.evrelix.desktop.platform.macos

import dev.evrelix.desktop.runtime.DesktopNotificationAuthorization

/**
 * Only sequence, stage, authorization and atMs are required; errorCategory defaults to 0, the rest
 * to null.
 */
internal data class MacNotificationTrace(
    val sequence: Long,
    val stage: MacNotificationStage,
    val authorization: DesktopNotificationAuthorization,
    val atMs: Long?,
    val returned: Boolean? = null,
    val errorCategory: Int = 0,
    val errorDomain: String? = null,
    val errorCode: Int? = null,
    val errorDescription: String? = null
)
