package com.music.bitchord.desktop

import com.music.bitchord.data.model.Song

/** Last.fm and ListenBrainz reports of what plays. */
object DesktopScrobbling {
    /** No scrobbler is signed in yet (the scrobbling issue adds them), so nothing is reported. */
    fun updateNowPlaying(song: Song) = Unit
}
