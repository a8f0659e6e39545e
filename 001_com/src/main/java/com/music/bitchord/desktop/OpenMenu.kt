package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import com.music.bitchord.data.model.Song

/**
 * pageMenu may hold null. openMenu gets the holder itself, so it sees the handler current at call
 * time.
 */
private class OpenMenu(
    private val pageMenu: MutableState<((Song) -> Unit)?>
) : (Song) -> Unit {
    override fun invoke(song: Song) {
        openMenu(pageMenu, song) }
}
