package dev.evrelix.ui

/** An access request as the window offers it: a title, why it is needed, and the button label. */
data class AccessRequestUi(
    val title: String,
    val explanation: String,
    val label: String,
    val target: AccessRequestTarget,
)
