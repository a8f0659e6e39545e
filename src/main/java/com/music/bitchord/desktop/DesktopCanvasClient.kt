package com.music.bitchord.desktop

import com.music.bitchord.data.model.Song
import com.music.valdetec.desktop.DesktopCanvasArtwork
import com.music.valdetec.desktop.DesktopSpotifyCanvas
import com.music.valdetec.desktop.DesktopTidalCanvas
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Finds the canvas of a song or album and keeps what it found in memory. Spotify is asked first when
 * prioritizeSpotifyCanvas is on and a token is saved; else TIDAL, then Spotify.
 */
object DesktopCanvasClient {
    private val found = ConcurrentHashMap<String, DesktopCanvasArtwork>()

    private fun key(song: Song) = song.videoId

    /** What an earlier lookup found for [song]. */
    fun cached(song: Song): DesktopCanvasArtwork? = found[key(song)]

    /** The canvas of [song] (blocking), or null when neither service has one. */
    fun lookup(song: Song): DesktopCanvasArtwork? {
        cached(song)?.let { return it }
        val spotify = { DesktopSpotifyCanvas.search(song.title, song.artist) }
        val tidal = { DesktopTidalCanvas.search(song.title, song.artist, song.albumName) }
        val spotifyFirst = DesktopPlayerSettings.prioritizeSpotifyCanvas.value && DesktopSpotifyCanvas.token() != null
        val canvas = (if (spotifyFirst) listOf(spotify, tidal) else listOf(tidal, spotify))
            .firstNotNullOfOrNull { runCatching(it).getOrNull() } ?: return null
        found[key(song)] = canvas
        return canvas
    }

    /** The animated cover of the album [albumTitle] by [artist], or null. */
    suspend fun lookupAlbum(albumTitle: String, artist: String): DesktopCanvasArtwork? {
        val key = "album:$albumTitle\u0000$artist"
        found[key]?.let { return it }
        val canvas = withContext(Dispatchers.IO) { runCatching { DesktopTidalCanvas.searchAlbum(albumTitle, artist) }.getOrNull() } ?: return null
        found[key] = canvas
        return canvas
    }
}
