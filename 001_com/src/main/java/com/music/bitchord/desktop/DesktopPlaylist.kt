package com.music.bitchord.desktop

/** A playlist of the sidebar; [id] is its YouTube Music playlist id. */
data class DesktopPlaylist(val id: String, val title: String, val thumbnailUrl: String? = null)
