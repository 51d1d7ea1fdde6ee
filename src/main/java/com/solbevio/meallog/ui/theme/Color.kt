/*
 * Holds the fixed colors the theme is built from: light and dark system-style neutrals, a shared
 * set of iOS accents, the Ember brand family, and one color per mood. Theme.kt places these into
 * its light and dark schemes, and moodColor picks from the Mood values.
 */
package com.solbevio.meallog.ui.theme

import androidx.compose.ui.graphics.Color

// ══════════════════════════════════════════════════════════════════════════
//  iOS System Palette (Light)
// ══════════════════════════════════════════════════════════════════════════
val IosBlue        = Color(0xFF007AFF)
val IosGreen       = Color(0xFF34C759)
val IosOrange      = Color(0xFFFF9500)
val IosRed         = Color(0xFFFF3B30)
val IosYellow      = Color(0xFFFFCC00)
val IosTeal        = Color(0xFF5AC8FA)

val SysBackground      = Color(0xFFF2F2F7)   // iOS grouped-table bg
val CardSurface        = Color(0xFFFFFFFF)   // card surface
val LabelPrimary       = Color(0xFF000000)
val LabelSecondary     = Color(0xFF8E8E93)   // secondaryLabel
val LabelTertiary      = Color(0xFFC7C7CC)   // tertiaryLabel
val Separator          = Color(0xFFC6C6C8)
val FillGray           = Color(0xFFE5E5EA)

// ══════════════════════════════════════════════════════════════════════════
//  iOS System Palette (Dark)
// ══════════════════════════════════════════════════════════════════════════
val SysBackgroundDark  = Color(0xFF000000)
/**
 * Dark surfaces get lighter as they rise from the pure-black background, and FillGrayDark has the
 * same value as CardElevatedDark.
 */
val CardSurfaceDark    = Color(0xFF1C1C1E)
val CardElevatedDark   = Color(0xFF2C2C2E)
val LabelPrimaryDark   = Color(0xFFFFFFFF)
val LabelSecondaryDark = Color(0xFF8E8E93)
val LabelTertiaryDark  = Color(0xFF48484A)
val SeparatorDark      = Color(0xFF38383A)
val FillGrayDark       = Color(0xFF2C2C2E)

// ══════════════════════════════════════════════════════════════════════════
//  brand / feature accents
// ══════════════════════════════════════════════════════════════════════════
val Ember              = Color(0xFFF26B3A)   // food-positive accent
/**
 * EmberSoft and EmberDeep are the container pair in the light scheme, and the dark scheme uses
 * EmberSoft as its container text.
 */
val EmberSoft          = Color(0xFFFFE9DF)
val EmberDeep          = Color(0xFF8C3A16)

/**
 * Most mood colors reuse system values: GREAT matches IosOrange, GOOD IosGreen, MEH LabelSecondary
 * and LOW IosTeal; only STUFFED has its own orange.
 */
val MoodGreat          = Color(0xFFFF9500)
val MoodGood           = Color(0xFF34C759)
val MoodMeh            = Color(0xFF8E8E93)
val MoodStuffed        = Color(0xFFFF9F0A)
val MoodLow            = Color(0xFF5AC8FA)
