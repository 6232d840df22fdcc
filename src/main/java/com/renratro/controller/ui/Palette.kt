/*
 * Fixed ARGB colors for the Compose UI, shared by name across screens so every screen draws from
 * one dark scheme.
 */
package com.renratro.controller.ui

import androidx.compose.ui.graphics.Color

object Palette {
    val bg = Color(0xFF0D1016)
    val surface = Color(0xFF141923)
    val surfaceHigh = Color(0xFF1C2330)
    /**
     * White at roughly ten percent alpha, unlike the other opaque colors.
     */
    val line = Color(0x1AFFFFFF)
    val text = Color(0xFFEEF1F6)
    val muted = Color(0xFF9AA4B4)
    val red = Color(0xFFE8322F)
    val gas = Color(0xFF2FBF71)
    val boost = Color(0xFF3FA9FF)
    val accent = Color(0xFFFFCC33)
    val ok = Color(0xFF3DDC84)
    val warn = Color(0xFFFFB020)
    val bad = Color(0xFFFF5A5A)
}
