package com.music.valdetec.data.lyrics

// Any failure during identification yields no hit.
internal suspend fun identifyHit(
    title: String,
    artist: String,
    durationMs: Long,
    album: String,
): BiniLyrics.Hit? = runCatching { BiniLyrics.identify(title, artist, durationMs, album) }.getOrNull()
