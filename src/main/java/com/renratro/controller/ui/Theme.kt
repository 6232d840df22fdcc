/*
 * Wraps content in a Material 3 dark color scheme built from Palette, so the Material components
 * inside take the app's colors.
 */
package com.renratro.controller.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun RenraTroTheme(content: @Composable () -> Unit) {
    // Only the dark scheme is built, so the look does not follow the system light or dark setting.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Palette.red,
            onPrimary = Color.White,
            secondary = Palette.accent,
            background = Palette.bg,
            onBackground = Palette.text,
            surface = Palette.surface,
            onSurface = Palette.text,
            surfaceVariant = Palette.surfaceHigh,
            onSurfaceVariant = Palette.muted,
            error = Palette.bad,
            outline = Palette.line,
        ),
        content = content,
    )
}
