package com.music.bitchord.desktop

import java.nio.file.ClosedWatchServiceException
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardWatchEventKinds.ENTRY_CREATE
import java.nio.file.StandardWatchEventKinds.ENTRY_DELETE
import java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY
import java.nio.file.WatchService
import kotlin.concurrent.thread
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/** Tells when a file of the local music folder, or of any folder in it, is added, changed or deleted. */
object DesktopLocalMusicWatcher {
    private val _changes = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    private var service: WatchService? = null

    val changes: Flow<Unit> = _changes

    /** Watches the folder as it is now; the watch before ends. */
    @Synchronized
    fun restart() {
        service?.close()
        service = null
        val folder = DesktopLocalMusic.folder
        if (!Files.isDirectory(folder)) return
        val watch = FileSystems.getDefault().newWatchService()
        service = watch
        register(watch, folder)
        thread(isDaemon = true, name = "wiwymusic-local-music-watch") {
            try {
                while (true) {
                    val key = watch.take()
                    // A new folder is watched too, with what it already holds.
                    key.pollEvents().forEach { event ->
                        val child = (event.context() as? Path)?.let { (key.watchable() as Path).resolve(it) }
                        if (event.kind() == ENTRY_CREATE && child != null && Files.isDirectory(child)) runCatching { register(watch, child) }
                    }
                    key.reset()
                    _changes.tryEmit(Unit)
                }
            } catch (restarted: ClosedWatchServiceException) {
                // A newer watch took over.
            }
        }
    }

    private fun register(watch: WatchService, folder: Path) = Files.walk(folder).use { walk ->
        walk.filter { Files.isDirectory(it) }.forEach { it.register(watch, ENTRY_CREATE, ENTRY_DELETE, ENTRY_MODIFY) }
    }
}
