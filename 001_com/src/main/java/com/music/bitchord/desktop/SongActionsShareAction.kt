package com.music.bitchord.desktop

import com.music.bitchord.data.model.Song

/** Shares the song from the song actions. */
private object SongActionsShareAction : (Song) -> Unit {
    /**
     * Same behaviour as PlayerSongShareAction; both delegate straight to shareSong.
     */
    override fun invoke(song: Song) = shareSong(song)
}
