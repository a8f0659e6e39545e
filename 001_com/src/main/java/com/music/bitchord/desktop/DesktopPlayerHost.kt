package com.music.bitchord.desktop

import kotlinx.coroutines.flow.MutableStateFlow

/** What the app tells the player's user: a short message, cleared a moment after it shows. */
object DesktopPlayerHost {
    val messages = MutableStateFlow<String?>(null)
}
