/*
 * Works as a slider track drawer that draws nothing for any scope, offset or color, so the track
 * stays bare.
 */
package com.music.bitchord.desktop

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

internal object DesktopBareSliderTrack : (DrawScope, Offset, Color) -> Unit {
    override fun invoke(track: DrawScope, offset: Offset, color: Color) { }
}
