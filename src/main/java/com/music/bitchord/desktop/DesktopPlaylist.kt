package com.music.bitchord.desktop

import kotlinx.serialization.Serializable

/** A playlist of the sidebar; [id] is its YouTube Music playlist id. */
@Serializable
data class DesktopPlaylist(val id: String, val title: String, val thumbnailUrl: String? = null)
