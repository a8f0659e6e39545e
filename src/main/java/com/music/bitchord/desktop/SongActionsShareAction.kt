package com.music.bitchord.desktop

import com.music.bitchord.data.model.Song

/** Shares the song from the song actions. */
internal object SongActionsShareAction : (Song) -> Unit {
    /** Delegates straight to shareSong; the player's song actions share through it too. */
    override fun invoke(song: Song) = shareSong(song)
}
