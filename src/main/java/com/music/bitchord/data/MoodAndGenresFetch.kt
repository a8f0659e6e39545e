package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.innertube.InnertubeParser
import com.music.bitchord.data.model.MoodGenreSection

/** Mood & genre category sections from InnerTube (FEmusic_moods_and_genres). */
suspend fun YtMusicRepository.moodAndGenresFetch(): List<MoodGenreSection> =
    InnertubeParser.parseMoodAndGenres(Innertube.browse("FEmusic_moods_and_genres"))
