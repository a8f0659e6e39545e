package com.music.bitchord.ui.icons

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.ui.graphics.vector.ImageVector

/** The app's own names for the icons it draws. */
object BitChordIcons {
    val Check: ImageVector get() = Icons.Rounded.Check
    val Clock: ImageVector get() = Icons.Rounded.Schedule
    val Download: ImageVector get() = Icons.Rounded.Download
    val Plus: ImageVector get() = Icons.Rounded.Add
    val chevronRight: ImageVector get() = Icons.AutoMirrored.Rounded.KeyboardArrowRight
    val play: ImageVector get() = Icons.Rounded.PlayArrow
}
