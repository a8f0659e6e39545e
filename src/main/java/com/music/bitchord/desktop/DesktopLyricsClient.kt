package com.music.bitchord.desktop

import com.music.bitchord.data.model.Song
import com.music.bitchord.ui.LyricsProviderState
import com.music.valdetec.data.lyrics.LyricsSource
import com.music.valdetec.data.lyrics.lyricsSearch
import com.music.valdetec.desktop.DesktopLyrics
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/** Finds the playing song's lyrics: the race over the lyrics sources, in the saved order. */
internal object DesktopLyricsClient {
    /** What each source of the last lookup did. */
    val providerStates = MutableStateFlow<Map<LyricsSource, LyricsProviderState>>(emptyMap())

    private val lookups = AtomicInteger()

    // A lookup that a newer one replaced may still hear from its sources: only the newest marks.
    private fun mark(lookup: Int, source: LyricsSource, state: LyricsProviderState) {
        if (lookup == lookups.get()) providerStates.update { it + (source to state) }
    }

    /**
     * The song's lyrics over [lengthMs], from every offered source, or only from the one named [lyricsOnly]; a failure
     * without message when no source has them.
     */
    suspend fun lookup(song: Song, lengthMs: Long, lyricsOnly: String): Result<DesktopLyrics> = coroutineScope {
        val order = LyricsSource.ordered(DesktopPlayerSettings.lyricsSourceOrder.value)
        val sources = order.filter { lyricsOnly.isEmpty() || it.name == lyricsOnly }.toSet()
        val lookup = lookups.incrementAndGet()
        providerStates.value = order.associateWith { LyricsProviderState.NOT_FETCHED }
        val found = lyricsSearch(
            order, song.title, song.artist, null, song.videoId, lengthMs, song.albumName, false, sources,
            onSourceStarted = { mark(lookup, it, LyricsProviderState.FETCHING) },
            onSourceResult = { source, result -> mark(lookup, source, if (result != null) LyricsProviderState.FOUND else LyricsProviderState.NOT_FOUND) },
            onSourceCancelled = { mark(lookup, it, LyricsProviderState.NOT_FETCHED) },
        )
        if (found != null) Result.success(DesktopLyrics(found.source.name, found.lines)) else Result.failure(NoSuchElementException())
    }
}
