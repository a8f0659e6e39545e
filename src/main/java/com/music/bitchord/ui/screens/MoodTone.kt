package com.music.bitchord.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter

/**
 * Stripe and placeholder colours with the duotone filter used for a plate.
 */
private class MoodTone(
    val stripe: Color,
    val placeholder: Color,
    val duotone: ColorFilter
)
