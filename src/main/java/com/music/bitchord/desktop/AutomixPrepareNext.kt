/*
 * Pushes the automix and crossfade settings into the desktop playback engine, then hands it the
 * song that should follow the selected one so it can be preloaded. Party mode turns automix off
 * and forces a zero-second crossfade, whatever the user chose.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import com.music.bitchord.data.model.Song
import kotlin.jvm.internal.Ref

/**
 * Each engine access throws if the reference is still unset, so calling this before the engine
 * exists fails at the first assignment and changes nothing.
 */
internal fun automixPrepareNext(
    playbackEngine: Ref.ObjectRef<DesktopPlaybackEngine?>,
    inParty: Boolean,
    automix: MutableState<Boolean>,
    crossfadeSeconds: MutableState<Int>,
    selectedSong: MutableState<Song?>,
    repeatMode: MutableState<DesktopRepeatMode>,
    liveQueue: MutableState<DesktopQueue>,
) {
    // playbackEngine is a lateinit in the caller; reading it unset fails like a lateinit access.
    (playbackEngine.element
        ?: throw UninitializedPropertyAccessException("lateinit property playbackEngine has not been initialized"))
        .automixEnabled = automix.value && !inParty
    (playbackEngine.element
        ?: throw UninitializedPropertyAccessException("lateinit property playbackEngine has not been initialized"))
        .crossfadeSeconds = if (inParty) 0 else crossfadeSeconds.value
    // With no selected song, next stays null, so prepareNext receives null exactly as it does
    // under repeat-one.
    val current = selectedSong.value
    // Repeat-one replays the current song, so nothing is preloaded.
    val next = current?.let { song ->
        if (repeatMode.value == DesktopRepeatMode.ONE) null
        else liveQueue.value.followingFor(song.videoId, repeatMode.value == DesktopRepeatMode.ALL)
    }
    (playbackEngine.element
        ?: throw UninitializedPropertyAccessException("lateinit property playbackEngine has not been initialized"))
        .prepareNext(next)
}
