package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.model.Song

/**
 * Profile “Recent” list: the live account watch-history feed, or empty when signed out.
 * No local fallback — nothing is substituted when there’s no feed.
 */
internal suspend fun YtMusicRepository.recents(): List<Song> {
    if (Innertube.cookie == null) return emptyList() // signed out → nothing
    // A failed fetch also yields an empty list, so a network error looks the same as an empty
    // history.
    return runCatching { YtMusicRepository.fetchHistory() }.getOrDefault(emptyList())
}
