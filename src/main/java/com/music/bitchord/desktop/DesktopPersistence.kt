package com.music.bitchord.desktop

import com.music.bitchord.data.model.Song
import com.music.valdetec.data.lyrics.LyricsSource
import java.util.prefs.Preferences
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** The app's saved settings and lists, in the preferences node `com.wiwymusic.desktop`. */
class DesktopPersistence {
    private val node: Preferences = Preferences.userRoot().node("com.wiwymusic.desktop")
    private val json = Json { ignoreUnknownKeys = true }
    private val songs = ListSerializer(Song.serializer())

    fun string(key: String, default: String): String = node.get(key, default)
    fun saveString(key: String, value: String) = save { node.put(key, value) }
    fun boolean(key: String, default: Boolean): Boolean = node.getBoolean(key, default)
    fun saveBoolean(key: String, value: Boolean) = save { node.putBoolean(key, value) }
    /** The lyrics sources in the user's order, saved as their names; names no longer known are left out. */
    fun lyricsSourceOrder(): List<LyricsSource> =
        string("lyrics_source_order", "").split(',').mapNotNull { name -> LyricsSource.entries.firstOrNull { it.name == name } }

    fun history(): List<Song> = read("history") { json.decodeFromString(songs, it) }.orEmpty()
    fun saveHistory(history: List<Song>) = saveList("history", history) { json.encodeToString(songs, it) }
    fun queue(): DesktopQueue = DesktopQueue(read("queue") { json.decodeFromString(songs, it) }.orEmpty(), node.getInt("queue_index", -1))
    fun saveQueue(queue: DesktopQueue) {
        val kept = saveList("queue", queue.songs) { json.encodeToString(songs, it) }
        // A queue cut to fit keeps an index inside what was kept.
        save { node.putInt("queue_index", minOf(queue.index, kept - 1)) }
    }
    /** Each download in a value of its own, so that the list is kept whole (a single value would hold a few dozen). */
    fun downloads(): List<Song> = generateSequence(0) { it + 1 }.map { node.get("downloads.$it", null) }.takeWhile { it != null }
        .mapNotNull { text -> runCatching { json.decodeFromString(Song.serializer(), text!!) }.getOrNull() }.toList()
    fun saveDownloads(downloads: List<Song>) = save {
        node.keys().filter { it.startsWith("downloads.") }.forEach(node::remove)
        downloads.forEachIndexed { i, song -> node.put("downloads.$i", json.encodeToString(Song.serializer(), song)) }
    }
    fun searchHistory(): List<String> = read("search_history") { json.decodeFromString(ListSerializer(String.serializer()), it) }.orEmpty()
    fun saveSearchHistory(entries: List<String>) = saveList("search_history", entries) { json.encodeToString(ListSerializer(String.serializer()), it) }

    /** Every liked id, spread over as many values as they take, so none is cut. */
    fun likedIds(): Set<String> = generateSequence(0) { it + 1 }.map { node.get("liked_ids_$it", null) }.takeWhile { it != null }
        .flatMap { it!!.split(',') }.filter { it.isNotEmpty() }.toSet()
    fun saveLikedIds(ids: Set<String>) = save {
        val parts = mutableListOf(StringBuilder())
        ids.forEach { id ->
            if (parts.last().length + id.length + 1 > Preferences.MAX_VALUE_LENGTH) parts += StringBuilder()
            parts.last().append(id).append(',')
        }
        parts.forEachIndexed { i, part -> node.put("liked_ids_$i", part.toString()) }
        var stale = parts.size
        while (node.get("liked_ids_$stale", null) != null) node.remove("liked_ids_${stale++}")
    }
    fun playlists(): List<DesktopPlaylist> = read("playlists") { json.decodeFromString(ListSerializer(DesktopPlaylist.serializer()), it) }.orEmpty()
    fun savePlaylists(playlists: List<DesktopPlaylist>) = saveList("playlists", playlists) { json.encodeToString(ListSerializer(DesktopPlaylist.serializer()), it) }

    private fun <T> read(key: String, decode: (String) -> T): T? = node.get(key, null)?.let { runCatching { decode(it) }.getOrNull() }

    /** A preferences value holds at most 8 KB, so the list is cut from its end until it fits; returns how many were kept. */
    private fun <T> saveList(key: String, items: List<T>, encode: (List<T>) -> String): Int {
        var keep = items
        var text = encode(keep)
        while (text.length > Preferences.MAX_VALUE_LENGTH && keep.isNotEmpty()) {
            keep = keep.take(minOf(keep.size - 1, keep.size * Preferences.MAX_VALUE_LENGTH / text.length))
            text = encode(keep)
        }
        save { node.put(key, text) }
        return keep.size
    }

    private fun save(write: () -> Unit) {
        runCatching { write(); node.flush() }
    }
}
