/*
 * Each enum entry describes a lyric source with a display label, a short description, whether it
 * gives word-level timing, and whether it is hidden. The companion builds the offered list from
 * the non-hidden entries in declaration order. It also merges a saved order with that list, so
 * sources missing from the saved order still appear, placed next to their declaration-order
 * neighbours.
 */
package com.music.valdetec.data.lyrics

/**
 * Where Valdetec gets lyrics.
 *
 * The order is the user's and this is the menu. Hidden sources are not
 * offered.
 */
enum class LyricsSource(
    val label: String,
    val detail: String,
    val wordSynced: Boolean,
    val hidden: Boolean = false,
) {
    LRC_RED(
        "lrc.red",
        "Apple timings by recording, syllable by syllable",
        wordSynced = true,
    ),
    BINI_LYRICS(
        "BiniLyrics",
        "The same Apple timings, matched on the recording itself",
        wordSynced = true,
    ),
    BETTER_LYRICS(
        "BetterLyrics",
        "Apple Music timings, word by word",
        wordSynced = true,
    ),
    BETTER_LYRICS_PORTATO(
        "BetterLyrics Portato",
        "QQ Music karaoke timings through BetterLyrics",
        wordSynced = true,
    ),
    PAXSENIX(
        "PaxSenix",
        "Apple Music timings through the original keyless provider",
        wordSynced = true,
    ),
    PAXSENIX_SPOTIFY(
        "PaxSenix: Spotify",
        "Spotify lyrics with PaxSenix fallback; API key required",
        wordSynced = false,
    ),
    PAXSENIX_MUSIXMATCH(
        "PaxSenix: Musixmatch",
        "Musixmatch timings with PaxSenix fallback; API key required",
        wordSynced = true,
    ),
    LYRICS_PLUS(
        "LyricsPlus",
        "Syllable by syllable, on community mirrors",
        wordSynced = true,
    ),
    SIMP_MUSIC(
        "SimpMusic",
        "Matched on the video, so never the wrong edit",
        wordSynced = true,
        hidden = true,
    ),
    UNISON(
        "Unison",
        "Contributed by listeners, so it has what nobody licensed",
        wordSynced = true,
    ),
    YOUTUBE_TRANSCRIPT(
        "YouTube captions",
        "Timed captions matched to the exact playing video",
        wordSynced = false,
    ),
    YOUTUBE_MUSIC(
        "YouTube Music",
        "Plain lyrics from the playing video's Lyrics tab",
        wordSynced = false,
    ),
    MEGALOBIZ(
        "Megalobiz",
        "Community-made, whole-line LRC",
        wordSynced = false,
        hidden = true,
    ),
    KUGOU(
        "KuGou",
        "Whole lines, strong outside the English catalogue",
        wordSynced = false,
    ),
    LRCLIB(
        "LRCLIB",
        "Whole lines only, and always up",
        wordSynced = false,
    ),
    MUSIXMATCH(
        "Musixmatch",
        "Whole lines, from the biggest lyrics database there is",
        wordSynced = false,
    ),
    GENIUS(
        "Genius",
        "Plain text fallback, massive web catalogue",
        wordSynced = false,
    ),
    ;

    companion object {
        /**
         * Declaration order is kept here, and hidden entries such as SIMP_MUSIC and MEGALOBIZ are
         * excluded. The placement of the other entries therefore decides where missing sources are
         * inserted.
         */
        val offered = entries.filterNot { it.hidden }

        /** [saved], with every offered source it lacks inserted after its nearest offered predecessor. */
        fun ordered(saved: List<LyricsSource>): List<LyricsSource> {
            // Saved entries that are hidden or repeated are dropped, and only the first occurrence
            // is kept. A saved list can therefore never bring back a hidden source.
            val list = saved.filter { it in offered }.distinct().toMutableList()
            offered.forEachIndexed { i, source ->
                if (source in list) return@forEachIndexed
                // With offered [A, B, C] and saved [C], A has no earlier offered entry in the list
                // and goes to index 0, giving [A, C]. B then follows A, giving [A, B, C].
                val after = offered.subList(0, i).lastOrNull { it in list }
                // An empty saved list rebuilds the offered list exactly.
                list.add(if (after == null) 0 else list.indexOf(after) + 1, source)
            }
            return list
        }
    }
}
