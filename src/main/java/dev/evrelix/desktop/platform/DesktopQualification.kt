/*
 * Two-state marker: either unqualified or a controlled fixture.
 */
package dev.evrelix.desktop.platform

enum class DesktopQualification { UNQUALIFIED, CONTROLLED_FIXTURE }
