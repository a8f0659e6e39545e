package com.music.bitchord.desktop

/**
 * The same call as localSongsScan, with no dispatcher switch, and the result is not stored.
 */
internal suspend fun localSongsRescan() = DesktopLocalMusic.scan()
