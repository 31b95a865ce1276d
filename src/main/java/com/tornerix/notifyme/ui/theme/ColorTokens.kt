/*
 * Holds derived colors; the dark primary is Lavender at slightly reduced opacity.
 */
package com.tornerix.notifyme.ui.theme

internal object ColorTokens {
    val PrimaryDark = Lavender.copy(alpha = 0.96f)
}
