/*
 * Immutable value describing one particle by two offsets, a radius and a delay.
 */
package com.music.valdetec.ui.player

import androidx.compose.ui.geometry.Offset

internal data class TranslationParticle(
    val anchor: Offset,
    val drift: Offset,
    val radius: Float,
    val delay: Float,
)
