package com.music.bitchord.desktop

import com.music.bitchord.data.model.Song

/** Shares the song from the player's song actions. */
private object PlayerSongShareAction : (Song) -> Unit {
    /**
     * Same behaviour as SongActionsShareAction; both delegate straight to shareSong.
     */
    override fun invoke(song: Song) = shareSong(song)
}
