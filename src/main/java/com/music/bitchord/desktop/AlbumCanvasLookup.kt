/*
 * Fetches album canvas artwork from DesktopCanvasClient using the collection title and the first
 * song's artist, or an empty artist when songs is empty.
 */
package com.music.bitchord.desktop

import com.music.bitchord.data.model.Song
import com.music.valdetec.desktop.DesktopCanvasArtwork

internal suspend fun albumCanvasLookup(
    collection: DesktopCollection,
    songs: List<Song>,
): DesktopCanvasArtwork? =
    DesktopCanvasClient.lookupAlbum(
        albumTitle = collection.title,
        artist = songs.firstOrNull()?.artist.orEmpty(),
    )
