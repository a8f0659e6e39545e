package com.music.bitchord.desktop

import androidx.compose.runtime.State
import kotlin.jvm.internal.Ref

/**
 * Seek callback taking a Long position. playbackState is read-only State here, while the engine
 * is read from its box at call time.
 */
internal class SeekPlayerHandler(
    private val playbackEngine: Ref.ObjectRef<DesktopPlaybackEngine?>,
    private val playbackState: State<DesktopPlaybackState>,
) : (Long) -> Unit {
    override fun invoke(position: Long) =
        seekPlayer(playbackEngine, playbackState, position)
}
