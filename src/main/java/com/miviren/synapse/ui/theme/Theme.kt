/*
 * Builds a dark Material3 color scheme from the shared palette, in which the accent color feeds
 * the primary roles and every other role takes a fixed palette color. MyApplicationTheme wraps its
 * content in MaterialTheme with that scheme and the shared Typography, so composables below read
 * these colors through MaterialTheme.
 */
package com.miviren.synapse.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Creates the Synapse obsidian-cyan Material3 ColorScheme.
 * If an accent color is provided, it overrides the default cyan.
 */
private fun createSynapseColorScheme(accentColor: Color = CyanAccent) =
    darkColorScheme(
        primary = accentColor,
        onPrimary = ObsidianVoid,
        primaryContainer = accentColor.copy(alpha = 0.20f),
        onPrimaryContainer = accentColor,

        secondary = ElectricBlue,
        onSecondary = Color.White,
        secondaryContainer = ElectricBlue.copy(alpha = 0.20f),
        onSecondaryContainer = Color.White,

        tertiary = ElectricViolet,
        onTertiary = Color.White,

        background = ObsidianVoid,
        onBackground = TextPrimary,

        surface = ObsidianSurface,
        onSurface = TextPrimary,
        surfaceVariant = GlassSurface,
        onSurfaceVariant = TextSecondary,

        error = NeonRed,
        onError = Color.White,

        outline = GlassBorder,
        outlineVariant = GlassBorderMuted,
    )

/**
 * Passing another accentColor changes only primary, onPrimary's background pairing and the primary
 * container, which is the accent at 20% alpha.
 */
@Composable
fun MyApplicationTheme(
    accentColor: Color = CyanAccent,
    content: @Composable() () -> Unit
) {
    MaterialTheme(
        colorScheme = createSynapseColorScheme(accentColor),
        typography = Typography,
        content = content
    )
}
