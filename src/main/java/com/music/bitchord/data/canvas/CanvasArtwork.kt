package com.music.bitchord.data.canvas

/** A short looping video made for a song or album (its "canvas"), shown behind the player. */
interface CanvasArtwork {
    /** Where the video is served. */
    val url: String

    /** Whether this canvas still belongs to the song [title] by [artist] on [albumName]. */
    fun matches(title: String, artist: String, albumName: String?): Boolean
}
