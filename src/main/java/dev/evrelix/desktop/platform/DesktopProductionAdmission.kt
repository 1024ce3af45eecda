/*
 * Contract that checks numeric registrations and can invalidate one by its number.
 */
package dev.evrelix.desktop.platform

interface DesktopProductionAdmission {
  fun invalidate(registration: Long)
  fun accepts(registration: Long): Boolean
}
