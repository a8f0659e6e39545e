package com.music.bitchord.data

import com.music.bitchord.data.model.Song

/** The user's listening history. */
suspend fun YtMusicRepository.history(): List<Song> = YtMusicRepository.fetchHistory()
