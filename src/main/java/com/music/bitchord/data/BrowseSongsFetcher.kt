package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.innertube.InnertubeParser

/** Songs a browse id resolves to; album ids are parsed as album pages. */
suspend fun YtMusicRepository.fetchBrowseSongs(browseId: String): YtMusicRepository.SongPage {
    // One browse response feeds both the page parsing and the ownership check.
    val root = Innertube.browse(browseId)
    // Ids starting with "MPREb" get album parsing; all others get the generic page parsing.
    val page =
        if (browseId.startsWith("MPREb")) YtMusicRepository.albumPageOf(root)
        else YtMusicRepository.pageOf(root)
    // Playlist pages also report whether the playlist is owned.
    return if (!browseId.startsWith("VL")) page
    else page.copy(owned = InnertubeParser.parsePlaylistOwned(root))
}
