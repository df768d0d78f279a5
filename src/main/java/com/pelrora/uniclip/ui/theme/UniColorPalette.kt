package com.pelrora.uniclip.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Semantic color contract for the UniClip design system.
 */
data class UniColorPalette(
    /** Page / window background */
    val bg: Color,
    /** Base surface — cards, panels */
    val surface: Color,
    /** Surface border / divider */
    val surfaceBorder: Color,
    /** Elevated surface container */
    val surfaceContainer: Color,
    /** Highest elevated surface — modals, popups */
    val surfaceContainerHigh: Color,
    /** Primary brand colour — icons, tints, links */
    val primary: Color,
    /** Primary container — hero blocks, chips, FAB */
    val primaryContainer: Color,
    /** Text on primary container */
    val onPrimaryContainer: Color,
    /** Secondary accent */
    val secondary: Color,
    /** Secondary container */
    val secondaryContainer: Color,
    /** Primary text */
    val textPrimary: Color,
    /** Secondary / muted text */
    val textSecondary: Color,
    /** Monospace block background */
    val monoBg: Color,
    /** Error colour */
    val error: Color,
    /** Error container */
    val errorContainer: Color,
)
