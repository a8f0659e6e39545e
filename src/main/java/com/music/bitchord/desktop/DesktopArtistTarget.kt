package com.music.bitchord.desktop

/** The artist page that is open. */
data class DesktopArtistTarget(val browseId: String, val name: String)
