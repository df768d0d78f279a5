/*
 * Defines a dark and a light set of the app's fifteen color roles and exposes the active set to
 * Compose UI through a composition local. Some enclosing theme must provide one palette to
 * LocalUniColors. Composables then read single colors through the getters at the end. Each getter
 * looks up the current palette at the point of the call, so one provided palette drives every role
 * at once.
 */
package com.pelrora.uniclip.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

// ═══════════════════════════════════════════════════════════════════════════════
// PALETTES
// ═══════════════════════════════════════════════════════════════════════════════

val DarkUniPalette = UniColorPalette(
    bg = Color(0xFF121212),
    surface = Color(0xFF1E1E1E),
    surfaceBorder = Color(0xFF2C2C2C),
    surfaceContainer = Color(0xFF201F1F),
    surfaceContainerHigh = Color(0xFF2A2A2A),

    primary = Color(0xFF75FF9E),
    primaryContainer = Color(0xFF00E676),
    onPrimaryContainer = Color(0xFF003918),

    secondary = Color(0xFF8DCDFF),
    secondaryContainer = Color(0xFF00AFFE),

    textPrimary = Color(0xFFE5E2E1),
    textSecondary = Color(0xFFBACBB9),
    monoBg = Color(0xFF161616),

    error = Color(0xFFFF5252),
    errorContainer = Color(0xFF93000A),

)

/**
 * Fills the same fifteen roles as the dark palette, so providing either one gives each getter
 * below a value.
 */
val LightUniPalette = UniColorPalette(
    bg = Color(0xFFF5F7F5),
    surface = Color(0xFFFFFFFF),
    surfaceBorder = Color(0xFFDCE3DD),
    surfaceContainer = Color(0xFFEEF2EE),
    surfaceContainerHigh = Color(0xFFE2E9E3),

    primary = Color(0xFF008A45),
    primaryContainer = Color(0xFF00C864),
    onPrimaryContainer = Color(0xFF002910),

    secondary = Color(0xFF006DB3),
    secondaryContainer = Color(0xFFD4ECFF),

    textPrimary = Color(0xFF141815),
    textSecondary = Color(0xFF4F5E53),
    monoBg = Color(0xFFEAF0EB),

    error = Color(0xFFD32F2F),
    errorContainer = Color(0xFFFFDAD6),

)

/**
 * Because this local is static, reads are not tracked per consumer, and providing a different
 * palette recomposes the whole subtree under the provider. The lambda's dark palette is used
 * wherever no provider encloses the caller.
 */
val LocalUniColors = staticCompositionLocalOf { DarkUniPalette }

// ═══════════════════════════════════════════════════════════════════════════════
// PUBLIC ACCESSORS
// ═══════════════════════════════════════════════════════════════════════════════

val UniBg @Composable get() = LocalUniColors.current.bg
/**
 * Each getter is a composable property, so it can only be read during composition, and it returns
 * the palette provided nearest above the caller.
 */
val UniSurface @Composable get() = LocalUniColors.current.surface
val UniSurfaceBorder @Composable get() = LocalUniColors.current.surfaceBorder
val UniSurfaceContainer @Composable get() = LocalUniColors.current.surfaceContainer
val UniSurfaceContainerHigh @Composable get() = LocalUniColors.current.surfaceContainerHigh

val UniPrimary @Composable get() = LocalUniColors.current.primary
val UniPrimaryContainer @Composable get() = LocalUniColors.current.primaryContainer
val UniOnPrimaryContainer @Composable get() = LocalUniColors.current.onPrimaryContainer

val UniSecondary @Composable get() = LocalUniColors.current.secondary
val UniSecondaryContainer @Composable get() = LocalUniColors.current.secondaryContainer

val UniTextPrimary @Composable get() = LocalUniColors.current.textPrimary
val UniTextSecondary @Composable get() = LocalUniColors.current.textSecondary
val UniMonoBg @Composable get() = LocalUniColors.current.monoBg

/**
 * The error roles use the same lookup, so without a provider they return the dark palette's
 * values.
 */
val UniError @Composable get() = LocalUniColors.current.error
val UniErrorContainer @Composable get() = LocalUniColors.current.errorContainer
