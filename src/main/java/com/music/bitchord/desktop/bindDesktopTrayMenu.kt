/*
 * Binds the tray menu's actions to the desktop player's shared state and helpers, so each click
 * acts on the same state holders the rest of the app reads. Play/pause is ignored while no song is
 * selected. Next and previous hand off to playNext and playPrevious with the queue, history,
 * repeat and autoplay state. The two open actions show the window before setting an overlay, and
 * quit stops playback and media, then exits the process.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState

import com.music.bitchord.data.model.Song
import com.music.valdetec.desktop.DesktopWindowVisibility

import kotlin.jvm.internal.Ref
import kotlin.system.exitProcess

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

/**
 * The lambdas capture the holders themselves and read their values only when a menu item fires, so
 * playbackEngine may still be empty at bind time.
 */
internal fun bindDesktopTrayMenu(
    selectedSong: MutableState<Song?>,
    partySync: DesktopPartySync,
    playbackEngine: Ref.ObjectRef<DesktopPlaybackEngine?>,
    liveQueue: MutableState<DesktopQueue>,
    persistence: DesktopPersistence,
    partySyncHolder: Array<DesktopPartySync?>,
    scope: CoroutineScope,
    history: MutableState<List<Song>>,
    repeatMode: MutableState<DesktopRepeatMode>,
    autoplay: MutableState<Boolean>,
    sessionSongHistory: List<Song>,
    dontRepeatSuggestions: MutableState<Boolean>,
    autoplaySeed: MutableState<String?>,
    autoplayJob: MutableState<Job?>,
    partyAutoplayLock: Mutex,
    overlays: DesktopOverlays,
    settingsSession: MutableState<Int>
) {
    // Quit throws UninitializedPropertyAccessException if the Ref holds no engine when clicked; in
    // that case shutdown, DesktopWindowsMedia.stop and exitProcess(0) are not reached.
    DesktopTrayMenu.bind(
        onPlayPause = {
            if (selectedSong.value != null) togglePlayPauseFromUser(partySync, playbackEngine)
        },
        onNext = {
            playNext(
                liveQueue = liveQueue,
                persistence = persistence,
                playbackEngine = playbackEngine,
                partySyncHolder = partySyncHolder,
                scope = scope,
                selectedSong = selectedSong,
                history = history,
                repeatMode = repeatMode,
                autoplay = autoplay,
                sessionSongHistory = sessionSongHistory,
                dontRepeatSuggestions = dontRepeatSuggestions,
                autoplaySeed = autoplaySeed,
                autoplayJob = autoplayJob,
                partyAutoplayLock = partyAutoplayLock
            )
        },
        onPrevious = {
            playPrevious(playbackEngine, partySyncHolder, liveQueue, persistence, scope, selectedSong, history)
        },
        onOpenNowPlaying = {
            DesktopWindowVisibility.show()
            overlays.nowPlaying = true
        },
        onOpenSettings = {
            DesktopWindowVisibility.show()
            valdeTecDesktopAppOpenSettings(overlays, settingsSession)
        },
        onQuit = {
            val engine = playbackEngine.element
                ?: throw UninitializedPropertyAccessException("lateinit property playbackEngine has not been initialized")
            engine.shutdown()
            DesktopWindowsMedia.stop()
            exitProcess(0)
        }
    )
}
