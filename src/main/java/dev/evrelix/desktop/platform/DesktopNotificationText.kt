/*
 * Title and body pair returned by the notification copy builders.
 */
package dev.evrelix.desktop.platform

data class DesktopNotificationText(
  val title: String,
  val body: String,
)
