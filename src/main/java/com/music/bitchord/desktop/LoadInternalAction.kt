/*
 * Loads a song for playback, taking a downloaded file when one is saved and otherwise resolving a
 * live source that skips excludedSourceId. A failed resolution replaces the engine state with one
 * that carries only a message. A successful one opens the track through the engine and queues a
 * Start command. When a substitute source is still pending, it marks the song and hands the
 * substitute to the engine's upgrade watch. If the track fails to open, the song and stream go to
 * the engine's retry path.
 */
package com.music.bitchord.desktop

import com.music.bitchord.data.model.Song
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal class LoadInternalAction(
    val song: Song,
    val engine: DesktopPlaybackEngine,
    val excludedSourceId: String?,
    val startAtMs: Long,
    val playWhenReady: Boolean,
    val priorFailure: Throwable?,
) {
    suspend operator fun invoke() {
            val downloaded = DesktopDownloadManager.savedFile(song)
            val resolved = if (downloaded != null) {
                Result.success(DesktopLiveResolution(DesktopStream(downloaded.toAbsolutePath().toString())))
            } else {
                DesktopMusicSources.resolveLive(song, engine.audioQuality, excludedSourceId)
            }

            resolved.onFailure {
                // A load overtaken by another one reports nothing.
                currentCoroutineContext().ensureActive()
                // Report the earlier failure, if there was one, over this one.
                val reported = priorFailure ?: it
                // Only song, volume and the message are set here, so any other state field falls
                // back to its default.
                engine._state.value = DesktopPlaybackState(
                    song = song,
                    volume = engine.volume,
                    message = reported.message ?: "Playback failed",
                )
                return
            }

            val live = resolved.getOrThrow()
            val stream = live.stream
            // startAtMs is passed on so that the opened track begins at that position and not at
            // zero.
            engine.openTrack(song, stream, startAtMs).fold(
                onSuccess = { track ->
                    engine.searchingBetterFor = if (live.pendingSubstitute != null) song.videoId else null
                    engine.commands.add(DesktopPlaybackEngine.Command.Start(track, playWhenReady))
                    // A better source is still being looked for; switch to it once it arrives.
                    live.pendingSubstitute?.let { engine.watchForUpgrade(song, it) }
                },
                onFailure = { engine.retryAfterFailure(song, playWhenReady, stream, it) },
            )
    }
}
