package com.miviren.synapse.ui.theme

import androidx.compose.ui.graphics.Color

// ─── Layer 1: Foundation ──────────────────────────────────────────────
// Deep obsidian voids — not pure black, but a rich, layered darkness.
// These form the substrate upon which glass surfaces materialize.
val ObsidianVoid = Color(0xFF07090D)
val ObsidianBase = Color(0xFF0B0E14)
val ObsidianSurface = Color(0xFF101520)

// ─── Layer 2: Glass Materials ─────────────────────────────────────────
// Semi-transparent surfaces for the Frosted Bento grid.
// These simulate frosted panes floating over the obsidian void.
val GlassSurface = Color(0xCC131A29)         // ~80% opacity over void
/**
 * Hex literals are ARGB, so the first byte is alpha: 0xE6 = 230/255 ≈ 90%, and 0xCC above ≈ 80%.
 */
val GlassSurfaceHigh = Color(0xE6182236)     // ~90% for elevated glass cards
/**
 * Same RGB as CyanAccent at alpha 0x33 = 51/255 = 20%; Theme uses it as the Material outline.
 */
val GlassBorder = Color(0x3300E5FF)           // Cyan-tinted border (20% opacity)
val GlassBorderMuted = Color(0x1FFFFFFF)      // Subtle border (12% opacity)

// ─── Layer 3: Accent — Electric Synapse ───────────────────────────────
// The "Premium Protocol Cyan" — high-voltage, alive.
val CyanAccent = Color(0xFF00E5FF)
/**
 * CyanAccent at alpha 0x4D = 77/255 ≈ 30%; keep the RGB in step if the accent changes.
 */
val CyanAccentGlow = Color(0x4D00E5FF)        // 30% glow for radial halos
val ElectricBlue = Color(0xFF2979FF)           // Secondary
val ElectricViolet = Color(0xFFB388FF)         // Tertiary accents
val NeonEmerald = Color(0xFF00E676)            // Success states
val NeonAmber = Color(0xFFFFAB00)              // Warnings
val NeonRed = Color(0xFFFF5252)                // Error/danger

// ─── Layer 4: Text ────────────────────────────────────────────────────
val TextPrimary = Color(0xFFF1F5F9)
val TextSecondary = Color(0xFF94A3B8)
val TextTertiary = Color(0xFF64748B)
val TextAccent = Color(0xFF80D8FF)             // Cyan-tinted text
