package com.music.valdetec.desktop

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

val WiwyOrange = Color(0xFFFF7A00)

@Composable
fun WiwyAction(
    label: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    download: Boolean = false,
) {
    val transition = rememberInfiniteTransition(label = "reflejo")
    // Runs from -300 to 1100 px every 1.6 s, restarting rather than reversing. With the 280 px
    // span, the light band starts fully left of x=0.
    val shine by transition.animateFloat(
        initialValue = -300f,
        targetValue = 1100f,
        animationSpec = infiniteRepeatable(tween(1_600, easing = LinearEasing)),
        label = "brillo",
    )
    // The gradient slides continuously along the diagonal, giving a moving shine.
    val start = Offset(shine, 0f)
    // The end sits 280 px right and 90 px down, so the band is tilted. Outside this span the
    // gradient keeps the dark edge colour, leaving one light band.
    val end = Offset(shine + 280f, 90f)
    // Clipping comes before background and clickable so both stay inside the rounded corners. When
    // disabled, only the text colour changes.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(
                Brush.linearGradient(
                    colors = listOf(Color(0xFFCF5100), Color(0xFFFFA14A), Color(0xFFCF5100)),
                    start = start,
                    end = end,
                )
            )
            .clickable(enabled = enabled, onClick = onClick)
            .padding(14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (download) {
                // The label beside it carries the meaning.
                Icon(Icons.Rounded.Download, contentDescription = null, tint = Color.White)
            }
            Text(
                text = label,
                color = if (enabled) Color.White else Color.LightGray,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
