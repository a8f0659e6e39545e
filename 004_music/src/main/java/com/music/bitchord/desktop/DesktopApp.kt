package com.music.bitchord.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** The player behind the account gate. */
@Composable
fun ValdeTecDesktopApp(onExit: () -> Unit) {
    Box(Modifier.fillMaxSize())
}
