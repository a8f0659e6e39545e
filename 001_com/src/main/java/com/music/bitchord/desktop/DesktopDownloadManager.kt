package com.music.bitchord.desktop

import com.music.bitchord.data.model.Song
import java.nio.file.Path

/** Songs saved for offline play, as files named after their video id. */
object DesktopDownloadManager {
    private val dir: Path = Path.of(System.getProperty("user.home"), ".wiwymusic", "downloads")

    /** The song's saved file, or null when it has none. */
    fun savedFile(song: Song): Path? =
        dir.toFile().listFiles { f -> f.nameWithoutExtension == song.videoId && f.length() > 0 }?.firstOrNull()?.toPath()
}
