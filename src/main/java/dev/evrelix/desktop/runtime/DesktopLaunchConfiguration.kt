package dev.evrelix.desktop.runtime

import dev.evrelix.desktop.platform.macos.MacDiagnosticScenario
import dev.evrelix.desktop.storage.DesktopTestProfile
import java.nio.file.Path
import java.util.Locale

data class DesktopLaunchConfiguration(
    val launchReason: DesktopLaunchReason,
    val storageDirectory: Path?,
    val testProfileId: String? = null,
    val diagnosticScenario: MacDiagnosticScenario? = null,
) {
    init {
        require(testProfileId == null || DesktopTestProfile.validId(testProfileId))
        // A diagnostic scenario is only allowed together with a test profile.
        require(diagnosticScenario == null || testProfileId != null)
    }

    /**
     * Test profile and lowercased scenario tags are appended only when each is set.
     */
    val windowTitle: String
        get() = "Перерыв для глаз" +
            testProfileId?.let { " [тест: $it]" }.orEmpty() +
            diagnosticScenario?.let {
                " [диагностика: ${it.name.lowercase(Locale.ROOT)}]"
            }.orEmpty()

    /**
     * With profile "p", core id "n" becomes "test:p:n"; without a profile the core id is returned
     * unchanged.
     */
    fun nativeNotificationId(coreId: String): String = testProfileId
        ?.let { "test:$it:$coreId" }
        ?: coreId
}
