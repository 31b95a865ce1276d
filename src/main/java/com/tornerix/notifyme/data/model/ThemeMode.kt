/*
 * Defines three theme modes, SYSTEM, LIGHT and DARK, as plain enum values.
 */
package com.tornerix.notifyme.data.model

enum class ThemeMode {
    SYSTEM,
    LIGHT,
    DARK,
}
