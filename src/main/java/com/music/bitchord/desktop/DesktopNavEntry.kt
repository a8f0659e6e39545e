package com.music.bitchord.desktop

import com.music.bitchord.data.model.HomeShelf
import com.music.bitchord.data.model.MoodGenre
import com.music.valdetec.desktop.DesktopDestination

/** One screen of the back stack: what goBack restores. Two entries are the same screen when their keys are. */
data class DesktopNavEntry(
    val destination: DesktopDestination,
    val artist: DesktopArtistTarget?,
    val collection: DesktopCollection?,
    val moodGenre: MoodGenre?,
    val showAll: HomeShelf?,
    val settingsPage: String?,
) {
    val key: String
        get() = listOf(destination.id, artist?.browseId, collection?.browseId, moodGenre?.params, showAll?.title, settingsPage).joinToString("/")
}
