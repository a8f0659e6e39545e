package com.music.bitchord.desktop

import androidx.compose.runtime.mutableStateListOf

/** The searches the user committed, newest first, at most 20, kept in the app's saved settings. */
object DesktopSearchHistory {
    private val persistence = DesktopPersistence()
    val entries = mutableStateListOf<String>().apply { addAll(persistence.searchHistory()) }

    fun add(text: String) {
        entries.remove(text)
        entries.add(0, text)
        if (entries.size > 20) entries.removeRange(20, entries.size)
        persistence.saveSearchHistory(entries.toList())
    }

    fun remove(text: String) {
        entries.remove(text)
        persistence.saveSearchHistory(entries.toList())
    }

    fun clear() {
        entries.clear()
        persistence.saveSearchHistory(emptyList())
    }
}
