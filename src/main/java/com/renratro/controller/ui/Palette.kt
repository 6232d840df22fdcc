package com.renratro.controller.ui

import androidx.compose.ui.graphics.Color

object Palette {
    val Bg = Color(0xFF0D1016)
    val Surface = Color(0xFF141923)
    val SurfaceHigh = Color(0xFF1C2330)
    /**
     * White at alpha 0x1A, about 10%, gives a faint divider on the dark surfaces.
     */
    val Line = Color(0x1AFFFFFF)
    val Text = Color(0xFFEEF1F6)
    val Muted = Color(0xFF9AA4B4)
    val Red = Color(0xFFE8322F)
    val Gas = Color(0xFF2FBF71)
    val Boost = Color(0xFF3FA9FF)
    val Accent = Color(0xFFFFCC33)
    val Ok = Color(0xFF3DDC84)
    val Warn = Color(0xFFFFB020)
    val Bad = Color(0xFFFF5A5A)
}
