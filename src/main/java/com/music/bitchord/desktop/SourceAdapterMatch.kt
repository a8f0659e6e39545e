package com.music.bitchord.desktop

import com.music.bitchord.data.model.Song
import java.text.Normalizer

/** Which of a source's search hits is the song asked for: same title and artist, ignoring case and accents; lossless first. */
object SourceAdapterMatch {
    private fun plain(text: String) = Normalizer.normalize(text, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase().trim()

    fun pick(song: Song, hits: List<Song>): Song? =
        hits.filter { plain(it.title) == plain(song.title) && plain(it.artist) == plain(song.artist) }.sortedWith(LosslessFirstComparator()).firstOrNull()
}
