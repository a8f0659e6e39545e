package com.music.bitchord.ui

/**
 * Fetch state of lyrics from a single provider.
 */
enum class LyricsProviderState { NOT_FETCHED, FETCHING, FOUND, NOT_FOUND }
