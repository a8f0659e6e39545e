package com.music.bitchord.desktop

/** Last.fm and ListenBrainz settings, kept per Wiwy user. */
object DesktopScrobbleSettings {
    /** Called when the Wiwy user changes; no per-user scrobble setting is kept yet. */
    fun reloadForUser() = Unit
}
