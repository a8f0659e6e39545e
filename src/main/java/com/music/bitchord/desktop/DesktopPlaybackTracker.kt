package com.music.bitchord.desktop

import com.music.bitchord.data.model.Song
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** One play: the song, when it started (epoch ms) and how long it was heard. */
@Serializable
data class DesktopPlay(val song: Song, val playedAt: Long, val heardMs: Long)

/** Logs each song played, one JSON line a play, to a file under ~/.wiwymusic that Replay reads. */
object DesktopPlaybackTracker {
    internal var file = File(System.getProperty("user.home"), ".wiwymusic/plays.jsonl")
    private val json = Json { ignoreUnknownKeys = true }
    private var current: Song? = null

    /** [song] starts now; answers the time, which [onTrackChanged] takes back when the next song comes. */
    @Synchronized
    fun start(song: Song?): Long {
        current = song
        return System.currentTimeMillis()
    }

    /** The song started at [startedAt] is over: it is logged with the time heard, at most its length. */
    @Synchronized
    fun onTrackChanged(startedAt: Long) {
        val song = current ?: return
        current = null
        val heard = (System.currentTimeMillis() - startedAt).coerceAtMost(song.durationSeconds?.let { it * 1000L } ?: Long.MAX_VALUE)
        runCatching {
            file.parentFile.mkdirs()
            file.appendText(json.encodeToString(DesktopPlay.serializer(), DesktopPlay(song, startedAt, heard)) + "\n")
        }.onFailure { DesktopTrackLog.log("could not log the play of '${song.title}': ${it.message}") }
    }

    /** Every play logged, oldest first; a line that cannot be read is skipped. */
    @Synchronized
    fun plays(): List<DesktopPlay> = runCatching { file.readLines() }.getOrDefault(emptyList())
        .mapNotNull { line -> runCatching { json.decodeFromString(DesktopPlay.serializer(), line) }.getOrNull() }
}
