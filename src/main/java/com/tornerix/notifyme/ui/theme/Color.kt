/*
 * Fixed palette of Compose colors written as ARGB longs, which Theme.kt assembles into its light
 * and dark Material color schemes.
 */
package com.tornerix.notifyme.ui.theme

import androidx.compose.ui.graphics.Color

val SeaGreen = Color(0xFF1F8A5B)
val Lavender = Color(0xFFD6C9FF)
val Coral = Color(0xFFFF7A6B)
val Mint = Color(0xFF49B58C)

val SoftBackground = Color(0xFFF3FBF6)
/**
 * Alpha bytes below FF make these surfaces and containers partly translucent.
 */
val SoftSurface = Color(0xE8FFFFFF)
val SoftSurfaceVariant = Color(0xD8ECF9F0)
val SoftPrimaryContainer = Color(0xCCE0F5E8)
val SoftSecondaryContainer = Color(0xCCE8FAF2)
val SoftOutline = Color(0x6677AA8E)

val NightBackground = Color(0xFF081710)
val NightSurface = Color(0xD9162A20)
val NightSurfaceVariant = Color(0xCC21372D)
val NightPrimaryContainer = Color(0xCC332B4A)
val NightSecondaryContainer = Color(0xCC1F4537)
val NightOutline = Color(0x66C8BDF2)
