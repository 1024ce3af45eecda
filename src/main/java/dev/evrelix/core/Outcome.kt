package dev.evrelix.core

/** How a reminder's rest ended: within the window (with the bonus) or after it. */
enum class Outcome { ON_TIME, LATE }
