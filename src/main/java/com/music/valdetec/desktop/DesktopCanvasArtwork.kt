package com.music.valdetec.desktop

import com.music.bitchord.data.canvas.CanvasArtwork

/** A canvas found for a song (or an album): the video's [url] and the names it was found under. */
data class DesktopCanvasArtwork(
    override val url: String,
    val trackTitle: String,
    val matchedArtist: String?,
    val matchedAlbum: String?,
) : CanvasArtwork {
    /** The song [title] by [artist], or any song of its album when the canvas was found for the album. */
    override fun matches(title: String, artist: String, albumName: String?): Boolean {
        val artists = listOfNotNull(matchedArtist)
        return canvasMatches(trackTitle, artists, title, artist) ||
            (albumName != null && matchedAlbum != null && canvasMatches(matchedAlbum, artists, albumName, artist))
    }
}
