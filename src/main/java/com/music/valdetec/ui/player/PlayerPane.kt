package com.music.valdetec.ui.player

/** Which pane the player is showing. */
enum class PlayerPane { Main, Lyrics, Queue }
