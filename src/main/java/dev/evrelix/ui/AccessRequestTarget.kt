/*
 * Names what an access request asks for; notifications are the only kind.
 */
package dev.evrelix.ui

enum class AccessRequestTarget { NOTIFICATIONS }
