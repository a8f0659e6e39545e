/*
 * Reads the library items for the FEmusic_liked_playlists browse id through libraryItemsPaged and
 * parses them into user playlists.
 */
package com.music.bitchord.data

import com.music.bitchord.data.innertube.InnertubeParser
import com.music.bitchord.data.model.UserPlaylist

internal suspend fun YtMusicRepository.userPlaylists(): List<UserPlaylist> =
    InnertubeParser.parseUserPlaylists(YtMusicRepository.libraryItemsPaged("FEmusic_liked_playlists"))
