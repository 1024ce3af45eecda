/*
 * Names the two pages the window switches between: status and settings.
 */
package dev.evrelix.ui

enum class EvreLixPage { STATUS, SETTINGS }
