/*
 * Re-resolves the current song's source. On success it swaps the engine's stream in at the
 * position held in the captured state. On failure it logs the error and sets a message on the
 * engine state, leaving the other fields unchanged.
 */
package com.music.bitchord.desktop

import com.music.bitchord.data.model.Song
import kotlinx.coroutines.flow.update

internal class ReloadCurrentAction(
    private val song: Song,
    private val engine: DesktopPlaybackEngine,
    private val current: DesktopPlaybackState,
) {
    suspend operator fun invoke() {
            val resolved = DesktopMusicSources.resolve(song, engine.audioQuality)
            resolved
                .onFailure { error ->
                    DesktopTrackLog.log("could not re-open '${song.title}': ${error.message}")
                    engine._state.update {
                        it.copy(message = "Could not switch version: ${error.message ?: "no source answered"}")
                    }
                }
                .onSuccess { stream ->
                    // Only if it is still the song we were asked about.
                    if (engine._state.value.song?.videoId != song.videoId) return@onSuccess

                    val name = DesktopMusicSources.sourceNameFor(stream)
                    DesktopTrackLog.log("re-opened from $name")
                    // current.positionMs comes from the state snapshot given at construction, not
                    // a fresh read, so playback resumes where that snapshot stood.
                    engine.swapStream(song, stream, current.positionMs)
                }
    }
}
