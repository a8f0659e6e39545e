package com.music.bitchord.desktop

import kotlinx.coroutines.flow.StateFlow

/** Last.fm and ListenBrainz settings, kept per Wiwy user. */
object DesktopScrobbleSettings {
    private val scrobble = userFlag("lastfm_scrobble", true)
    private val nowPlaying = userFlag("lastfm_now_playing", true)
    private val lastfmPrimary = userFlag("lastfm_primary_artist_only", false)
    private val listenBrainzPrimary = userFlag("listenbrainz_primary_artist_only", false)
    private val lastfmUser = userText("lastfm_name")
    private val lastfmKey = userText("lastfm_session_key")
    private val token = userText("listenbrainz_token")

    val lastfmScrobble: StateFlow<Boolean> = scrobble.flow
    val lastfmNowPlaying: StateFlow<Boolean> = nowPlaying.flow
    val lastfmPrimaryArtistOnly: StateFlow<Boolean> = lastfmPrimary.flow
    val listenBrainzPrimaryArtistOnly: StateFlow<Boolean> = listenBrainzPrimary.flow
    /** The Last.fm account signed in here ("" when none) and its session key. */
    val lastfmName: StateFlow<String> = lastfmUser.flow
    val lastfmSessionKey: StateFlow<String> = lastfmKey.flow
    /** The ListenBrainz user token; "" when none is kept. */
    val listenBrainzToken: StateFlow<String> = token.flow

    init {
        reloadForUser()
    }

    /** Loads the signed-in user's values; the defaults while signed out. */
    fun reloadForUser() = listOf(scrobble, nowPlaying, lastfmPrimary, listenBrainzPrimary, lastfmUser, lastfmKey, token).forEach { it.reload() }

    fun setLastfmScrobble(value: Boolean) = scrobble.set(value)
    fun setLastfmNowPlaying(value: Boolean) = nowPlaying.set(value)
    fun setLastfmPrimaryArtistOnly(value: Boolean) = lastfmPrimary.set(value)
    fun setListenBrainzPrimaryArtistOnly(value: Boolean) = listenBrainzPrimary.set(value)

    fun setLastfmLogin(name: String, sessionKey: String) {
        lastfmKey.set(sessionKey)
        lastfmUser.set(name)
    }

    fun setListenBrainzToken(value: String) = token.set(value)
}
